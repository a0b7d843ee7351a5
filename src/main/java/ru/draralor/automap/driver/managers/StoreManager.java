/*
 * Keeps one Store per alias of the Stores enum, created by reflection, and loads their data either
 * on demand or in the background. getStore fetches a store that is not ready on the calling
 * thread, while preloadStores and resolveDependency queue fetches on a pool of five threads. Each
 * fetch first queues its not-ready dependencies, then waits on them before marking itself
 * complete. The map, the lazily created pool and the all-ready listener are shared by every caller
 * of the singleton.
 */
package ru.draralor.automap.driver.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import ru.draralor.automap.driver.enums.Stores;
import ru.draralor.automap.driver.exceptions.AccessDeniedException;
import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.exceptions.StoreNotFoundException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.stores.Store;

public enum StoreManager {
    INSTANCE;
    private static final String LOG_TAG = StoreManager.class.getSimpleName();
    /**
     * Created on the first preload and created again after stop, so stop does not end preloading
     * for good.
     */
    private ExecutorService executorService;
    private AllStoresIsReadyListener allStoresReadyListener;

    /**
     * Keyed by Stores alias and filled by registerAllStores; clearing a store empties its data but
     * leaves its entry here.
     */
    private final HashMap<String, Store> storesContainer = new HashMap<>();

    public void registerAllStores() {
        // A reflection failure is printed and only that store is skipped, so getStore later throws
        // StoreNotFoundException for it.
        for (Stores store : Stores.values()) {
            try {
                register(store);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    private <T extends Store> void register(Stores storeName) throws IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        // Aliases already present are ignored, so calling registerAllStores twice keeps the first
        // instances.
        if (!storesContainer.containsKey(storeName.getAlias())) {
            // The store class needs a no-argument constructor; asSubclass throws
            // ClassCastException, which is not caught above, if the class does not extend Store.
            Constructor<T> constructor = (Constructor<T>) storeName.getStoreClass().asSubclass(Store.class).getDeclaredConstructor();
            T storeInstance = constructor.newInstance();
            storesContainer.put(storeName.getAlias(), storeInstance);
        }
    }

    public void stop() {
        // Already queued fetches still run after shutdown; the next preloadStore builds a new
        // pool.
        this.executorService.shutdown();
    }

    public Store getStore(Stores storeName) throws StoreNotFoundException, NoHttpResponseException,
            ConnectionException, UnknownServerException, AccessDeniedException,
            ResourcesNotFoundedException, NoConnectionException {

        // Null here means the alias was never registered, not that its data is missing.
        Store store = getStoreInternal(storeName);
        if (store == null) {
            throw new StoreNotFoundException(
                    String.format("Store didn't registered: %s", storeName.getAlias())
            );
        }

        // This fetch runs on the caller's thread and blocks it until the fetch and its
        // dependencies finish.
        if (!store.isReady()) {
            fetchStore(store, storeName);
        }

        return store;
    }

    private void fetchStore(Store store, Stores storeName) throws NoHttpResponseException, ConnectionException, UnknownServerException, AccessDeniedException, ResourcesNotFoundedException, NoConnectionException {
        fetchStore(store, storeName.getAlias());
    }

    /**
     * The loading flag guards against a second concurrent fetch of the same store. Order matters:
     * dependencies are started before this fetch, and awaited after it, before complete() marks
     * this store done. A failed fetch releases the threads awaiting it and is thrown. When the
     * store is already loading this waits for that fetch, and fetches again if it failed, so its
     * error reaches this caller.
     */
    private void fetchStore(Store store, String storeName) throws NoHttpResponseException, ConnectionException, UnknownServerException, AccessDeniedException, ResourcesNotFoundedException, NoConnectionException {
        if (!store.isLoading()) {
            store.setLoading(true);
            // Dependencies go to the pool here so they download in parallel with this fetch
            // instead of after it.
            resolveDependency(store.dependsOn());
            Log.d("store", storeName + " start fetch");
            try {
                fetching(store);
            } catch (Exception e) {
                store.fail();
                throw e;
            }
            Log.d("store", storeName + " fetched");
            awaitDependecy(store.dependsOn());
            store.complete();
            try {
                store.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restoring the interrupt flag lets code further up the stack see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        } else {
            try {
                store.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                // On interrupt the waiter gives up without retrying, leaving the store as the
                // other fetch left it.
                return;
            }
            if (!store.isReady()) {
                fetchStore(store, storeName);
            }
        }
    }

    private void fetching(Store store) throws AccessDeniedException, NoHttpResponseException, NoConnectionException, ResourcesNotFoundedException, ConnectionException, UnknownServerException {
        store.fetch();
    }

    /**
     * Clears the loading flag so a later request can retry. The toast is posted to the main
     * Looper because the caller may be a worker thread without one.
     */
    public void showErrorToast(final Context context, Store store, final int error) {
        store.setLoading(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // error is a string resource id, as taken by the int overload of makeText.
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    private Store getStoreInternal(Stores storeName) {
        return getStoreInternal(storeName.getAlias());
    }

    private Store getStoreInternal(String storeName) {
        // Unknown aliases yield null rather than an exception; each caller checks for it.
        Store result = null;
        if (storesContainer.containsKey(storeName)) {
            result = storesContainer.get(storeName);
        }
        return result;
    }

    public void resolveDependency(List<String> dependcies) {
        // A null or empty list does nothing; unknown aliases are skipped, and a dependency already
        // loading or ready is not queued again.
        if (dependcies != null && dependcies.size() > 0) {
            for (String dependicy : dependcies) {
                Store dependiesStore = getStoreInternal(dependicy);
                if (dependiesStore != null) {
                    if (!dependiesStore.isLoading()) {
                        if (!dependiesStore.isReady()) {
                            // Queued, not awaited: the fetching store waits for it later through
                            // awaitDependecy.
                            preloadStore(dependiesStore, dependicy);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every store first, so all of them are refetched. allStoresReadyListener fires only
     * when the count of ready callbacks equals storeAliases.length. An alias that is unknown,
     * already ready or already loading gets no listener, so the count never reaches that total.
     * The listener is set before the fetch starts, so a fast fetch is counted too. The counter is
     * atomic because the stores become ready on different pool threads.
     */
    public void preloadStores(String[] storeAliases) {
        // Resetting the flags means every registered alias passes the check below unless another
        // thread starts loading it first.
        clearStores();
        final AtomicInteger counter = new AtomicInteger();
        for (final String storeAlias : storeAliases) {
            final Store store = getStoreInternal(storeAlias);
            if (store != null && !store.isReady() && !store.isLoading()) {
                store.setReadyListener(new StoreIsReadyListener() {
                    @Override
                    public void onReady() {
                        // Example: for three aliases the third ready callback, from whichever pool
                        // thread, brings the count to 3 and fires the listener.
                        if (counter.incrementAndGet() == storeAliases.length) {
                            allStoresReadyListener.onReady();
                        }
                        // Removed after the first call so a later refetch of this store is not
                        // counted again.
                        store.removeReadyListener();
                    }
                });
                preloadStore(store, storeAlias);
            }
        }
    }

    private void preloadStore(final Store store, final String storeAlias) {
        // At most five fetches run at once; the rest, including dependencies queued from inside a
        // running fetch, wait in the pool's queue.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(5);
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed fetch clears the loading flag and releases its waiters; the store stays
                    // not ready.
                    StoreManager.INSTANCE.fetchStore(store,  storeAlias);
                } catch (NoHttpResponseException | ConnectionException | AccessDeniedException | ResourcesNotFoundedException | NoConnectionException | UnknownServerException e) {
                    store.setLoading(false);
                    e.printStackTrace();
                }
            }
        });
    }

    public void awaitDependecy(List<String> dependcies) {
        if (dependcies != null && dependcies.size() > 0) {
            for (String dependicy : dependcies) {
                // Each registered dependency is awaited in list order; unknown aliases are
                // skipped.
                Store dependiesStore = getStoreInternal(dependicy);
                if (dependiesStore != null) {
                    try {
                        dependiesStore.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The interrupt flag is restored and the loop still moves on to the next
                        // dependency.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    public Store refreshStore(Stores storeName) throws StoreNotFoundException, NoHttpResponseException, ConnectionException, UnknownServerException, AccessDeniedException, ResourcesNotFoundedException, NoConnectionException {
        // Example: for a store not yet ready, this getStore fetches it, clearStore empties it and
        // the second getStore fetches it again, so two fetches run.
        Store store = getStore(storeName);
        clearStore(store);
        return getStore(storeName);
    }

    public void clearStores() {
        for (Map.Entry<String, Store> store : storesContainer.entrySet()) {
            clearStore(store.getValue());
        }
    }

    public void clearStore(Store store) {
        // Resetting both flags makes the next getStore or preload fetch it afresh.
        store.clear();
        store.setReady(false);
        store.setLoading(false);
    }

    public void setAllStoresIsReadyListener(AllStoresIsReadyListener listener) {
        // Only one listener is held; setting another replaces it.
        this.allStoresReadyListener = listener;
    }

    public void removeAllStoresIsReadyListener() {
        this.allStoresReadyListener = null;
    }

}
