/*
 * Shows the cars fetched from the server in a searchable list and, when one is tapped, saves its
 * ids and opens the map screen. Each onShown call runs loadCars, an AsyncTask that shows a
 * blocking progress dialog, fetches the list with the current token in the background, then
 * rebuilds the adapter and switches between the list and the empty view. The search box filters
 * allCars by car number, ignoring case, into a new adapter on every keystroke. Tapping a row reads
 * the number from its text view and runs getCarInfo on a background thread. That method fetches
 * the matching cars, saves the exact match to Prefs, and returns to the UI thread to start the map
 * activity in a cleared task.
 */
package ru.draralor.automap.driver.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.draralor.automap.driver.Metrics;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity_;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.models.Car;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;

@EFragment(R.layout.car_list_fragment)
public class CarListFragment extends Fragment implements SearchView.OnQueryTextListener, FragmentShown{

    private static final String LOG_TAG = CarListFragment.class.getSimpleName();

    @ViewById
    RecyclerView mRecyclerView;
    @ViewById
    TextView emptyView;

    private ProgressDialog carProgress;
    private ProgressDialog carsProgress;
    private RecyclerViewAdapter mAdapter;
    /**
     * Full list from the last successful load, and null until one succeeds. It is written on the
     * background thread in doInBackground and read on the main thread afterwards. Every filter
     * starts from it.
     */
    private List<Car> allCars;

    public CarListFragment(){
        super();
    }

    public static CarListFragment newInstance()
    {
        // Returns the generated subclass because the view binding and the thread annotations only
        // take effect there.
        return new CarListFragment_();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search action does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onShown() {
        loadCars();
    }

    public void loadCars()
    {
        // All listed failures are logged and shown as a toast; allCars stays as it was (null on
        // first load), so the empty view is shown then.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showCarsPreloader();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    allCars = Api.getService().getCars(TokenManager.getToken().getValue());
                } catch (ConnectionException e) {
                    e.printStackTrace();
                    showError(R.string.no_connection);
                } catch (UnknownServerException e) {
                    e.printStackTrace();
                    showError(R.string.wrong_server);
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                    showError(R.string.no_connection);
                } catch (NoHttpResponseException e) {
                    e.printStackTrace();
                    showError(R.string.server_is_not_available);
                } catch (ResourcesNotFoundedException e) {
                    e.printStackTrace();
                    showError(R.string.something_was_wrong);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                dismissCarsPreloader();
                // Runs after failures too, rebuilding the adapter from whatever allCars holds at
                // that point.
                showList();
            }
        }.execute();
    }

    @UiThread
    public void showCarPreloader() {
        try {
            carProgress = new ProgressDialog(getContext());
            carProgress.setMessage(getString(R.string.please_wait_car_info_loading));
            carProgress.setCancelable(false);
            carProgress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not annotated; its only caller is onPreExecute, which already runs on the main thread.
     */
    public void showCarsPreloader() {
        try {
            carsProgress = new ProgressDialog(getContext());
            carsProgress.setMessage(getString(R.string.please_wait_cars_loading));
            carsProgress.setCancelable(false);
            carsProgress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    public void dismissCarsPreloader() {
        // The null check covers a dismiss before any dialog was created, for example when
        // onDestroy runs before the first load.
        if ((carsProgress != null) && (carsProgress.isShowing()))
            carsProgress.dismiss();
    }

    @UiThread
    public void dismissCarPreloader() {
        if ((carProgress != null) && (carProgress.isShowing())) {
            carProgress.dismiss();
        }
    }

    /**
     * Wrapped for the main thread because getCarInfo and the car list load call this from a
     * background thread; the application context outlives this screen.
     */
    @UiThread
    public void showError(int message) {
        Toast.makeText(MwmApplication.get(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from onDestroy so that neither progress dialog is left showing after the fragment is
     * gone.
     */
    public void dismissPreloaders(){
        dismissCarsPreloader();
        dismissCarPreloader();
    }

    public void showList()
    {
        // The layout manager and adapter are replaced on every call, so each load rebinds from
        // scratch.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new RecyclerViewAdapter(getActivity(), allCars);
        mRecyclerView.setAdapter(mAdapter);
        // A null or empty list hides the RecyclerView and shows emptyView instead.
        showListIf(allCars != null && !allCars.isEmpty());
    }

    private void showListIf(boolean condition){
        if(condition)
        {
            mRecyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.carlist, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);
        // Opens the search field at once instead of showing only the search icon.
        searchView.setIconified(false);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView's default handling, because filtering
        // already happens in onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters the full list each time, so clearing the query brings back every car; before
        // allCars has been loaded nothing matches.
        final List<Car> filteredModelList = filter(allCars, query);
        mAdapter = new RecyclerViewAdapter(getActivity(), filteredModelList);
        mRecyclerView.setAdapter(mAdapter);
        showListIf(!filteredModelList.isEmpty());
        return true;
    }

    @Override
    public void onDestroy() {
        dismissPreloaders();
        super.onDestroy();
    }

    private List<Car> filter(List<Car> models, String query) {
        // Both the query and each car number are lower-cased with the default locale. For example,
        // the query "a1" matches the number "A123" because "a123" contains "a1".
        final String lowerCaseQuery = query.toLowerCase();

        final List<Car> filteredModelList = new ArrayList<>();
        // A null list, as before the first load, yields an empty result rather than an error.
        if (models == null) {
            return filteredModelList;
        }
        for (Car model : models) {
            final String text = model.getCarNo().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    @Background
    public void getCarInfo(String carNo)
    {
        // From this background thread the @UiThread call is posted, so the request below may start
        // before the dialog appears.
        showCarPreloader();
        Token token = TokenManager.getToken();

        try {
            List<Car> cars = Api.getService().getCarByCarNo(carNo, token.getValue());
            // The server can return several cars for a number; only those whose number equals
            // carNo exactly are saved, and with several equal matches the last one's ids stay. If
            // none match, nothing is saved and the map is still opened.
            for (Car car: cars) {
                if(car.getCarNo().equals(carNo)) {
                    Prefs.saveUserData(carNo, car.getId(), car.getGlonassId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The map is not opened without the car's data; the user can pick the car again.
            dismissCarPreloader();
            showError(R.string.something_was_wrong);
            return;
        }
        dismissCarPreloader();
        startMainActivity();
    }

    @UiThread
    public void startMainActivity()
    {
        Intent intentTasks = new Intent(getActivity(), MwmActivity_.class);
        // NEW_TASK together with CLEAR_TASK makes the map activity the root of a fresh task, so
        // Back does not return to this list.
        intentTasks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Log.i("StartMwmActivity", intentTasks.toString());
        startActivity(intentTasks);
    }

    /**
     * One adapter instance serves as the click listener for every row it creates.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RowViewHolder> implements View.OnClickListener {
        Context context;
        List<Car> itemsList;

        public RecyclerViewAdapter(Context context, List<Car> itemsList) {
            this.context = context;
            this.itemsList = itemsList;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, which lets showList pass allCars before any load
            // has succeeded.
            return (null != itemsList ? itemsList.size() : 0);
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_car, parent, false);
            RowViewHolder viewHolder = new RowViewHolder(view);
            view.setOnClickListener(this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RowViewHolder holder, int position) {
            String carNo = itemsList.get(position).getCarNo();
            // String.valueOf shows a null car number as the text "null" instead of failing.
            holder.textView.setText(String.valueOf(carNo));
        }

        @Override
        public void onClick(View v) {
            Metrics.sendMetric("Car click");
            Log.e("CarClick", "Click");
            // The car number is read back from the row's text view rather than looked up by
            // position.
            String carNo = ((TextView) v.findViewById(R.id.carNo)).getText().toString();
            // getCarInfo is @Background, so this call returns at once.
            getCarInfo(carNo);
        }
    }

    private class RowViewHolder extends RecyclerView.ViewHolder {

        /**
         * Caches the carNo TextView so that binding a row does not look it up again.
         */
        TextView textView;

        public RowViewHolder(View view) {
            super(view);
            this.textView = (TextView) view.findViewById(R.id.carNo);
        }
    }
}
