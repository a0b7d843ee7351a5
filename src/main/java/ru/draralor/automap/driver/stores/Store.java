package ru.draralor.automap.driver.stores;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.draralor.automap.driver.exceptions.AccessDeniedException;
import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.managers.StoreIsReadyListener;
import ru.draralor.automap.driver.models.Model;

/**
 * Абстрактный класс для пошаговой обработки данных
 * @param <T>
 */
public abstract class Store<T extends Model> {

    /**
     * Released once by setReady(true) or fail(); await blocks until then.
     */
    private volatile CountDownLatch latch = new CountDownLatch( 1 );
    protected CopyOnWriteArrayList<T> _list = null;
    private final AtomicBoolean ready = new AtomicBoolean( false );
    private final AtomicBoolean loading = new AtomicBoolean( false );
    private StoreIsReadyListener mListener;

    protected Store() {
        _list = new CopyOnWriteArrayList<T>();
    }

    public abstract void fetch() throws NoConnectionException, AccessDeniedException, NoHttpResponseException, ResourcesNotFoundedException, ConnectionException, UnknownServerException;

    public CopyOnWriteArrayList<T> getAll() {
        return _list;
    }

    public boolean addAll( Collection<? extends T> collection ) {
        return _list.addAll( collection );
    }

    /**
     * Полезно для вызова при старте каждого нового стора, чтобы очищать все предыдущие списки
     */
    public void clear() {
        _list.clear();
        // A released latch is replaced, so await blocks again until the next setReady(true); one
        // not yet released is kept for the threads already waiting on it. Ready itself is not
        // reset here.
        if( latch.getCount() == 0 ) {
            latch = new CountDownLatch( 1 );
        }
    }

    public boolean isReady() {
        return ready.get();
    }

    public boolean isLoading() {
        return loading.get();
    }

    public void complete() {
        // Loading is cleared before ready is set, so a listener notified from setReady never sees
        // the store as still loading.
        setLoading( false );// перед onReady loading всегда false
        setReady( true );
    }

    /**
     * A fetch that failed: loading is cleared and the threads awaiting this fetch are released
     * with the store still not ready; later awaits block until the next setReady(true).
     */
    public void fail() {
        CountDownLatch failed = latch;
        latch = new CountDownLatch( 1 );
        setLoading( false );
        failed.countDown();
    }

    public void setReady( boolean isReady ) {
        // Setting false neither re-arms the latch nor notifies the listener.
        ready.set( isReady );
        if( isReady ) {
            latch.countDown();
            if(mListener!=null) {
                // The listener runs on the thread that calls setReady.
                mListener.onReady();
            }
        }
    }

    public void setLoading( boolean loading ) {
        this.loading.set( loading );
    }

    public T getById(Long id) {
        // Until the store is ready this returns null even when the list already holds a matching
        // model.
        if(isReady()) {
            for(T model : _list) {
                if (model.getId().equals(id)) {
                    return model;
                }
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return _list.isEmpty();
    }

    /**
     * Какие сторы должны отработать до данного
     */
    public List<String> dependsOn() {
        // Null means the store depends on no other store.
        return null;// по умолчанию
    }

    public void await() throws InterruptedException {
        // Returns at once if setReady(true) has already happened since the last clear. A thread
        // waiting when fail() is called returns with the store not ready.
        latch.await();
    }

    public T get( int i ) {
        return _list.get( i );
    }

    public int size() {
        return _list.size();
    }

    public void setReadyListener( StoreIsReadyListener listener ) {
        mListener = listener;
    }

    public void removeReadyListener() {
        mListener = null;
    }

}
