/*
 * Base fragment that holds back the subclass's work until both write-storage and fine-location
 * permissions are granted, then calls afterPermissionCheck. checkPermissionsGranted proceeds at
 * once when both permissions are already held, or on systems before Android M. Otherwise it
 * requests both under one code. onRequestPermissionsResult routes the grant results by request
 * code to per-permission checkers. These record the outcome in two flags and call
 * afterPermissionCheck only when both flags are true. A denial opens a dialog that either asks
 * again for that single permission or offers only an exit, and the exit-only dialogs are cancelled
 * in onPause.
 */
package ru.draralor.automap.driver.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import ru.draralor.automap.driver.R;

public abstract class PermissionedFragment extends Fragment {
    //-----------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------

    protected static final int PERMISSION_CODE_ALL = 0;
    /**
     * Single-permission codes are used by the re-request buttons in the dialogs; those requests
     * carry one permission, so its result is always at index 0.
     */
    protected static final int PERMISSION_CODE_STORAGE = 1;
    protected static final int PERMISSION_CODE_LOCATION = 2;

    //-----------------------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------------------

    private AlertDialog mLocationPermissionDialog;
    /**
     * Only the exit-only dialogs are stored here, so dismissPermissionAlerts can cancel them when
     * the fragment pauses.
     */
    private AlertDialog mStoragePermissionDialog;
    /**
     * These flags are set only from request results, not by the fast path in
     * checkPermissionsGranted. A permission granted in an earlier result stays recorded, so a
     * later single grant of the other one can complete the pair.
     */
    private boolean permissionStorage = false;
    private boolean permissionLocation = false;

    //-----------------------------------------------------------------------------
    // Abstracts
    //-----------------------------------------------------------------------------

    protected abstract void afterPermissionCheck();

    /**
     * Entry point for subclasses. Call it while the fragment is attached, because the permission
     * checks use getActivity().
     */
    protected void checkPermissionsGranted() {
        // Runtime permissions and checkSelfPermission exist only from API 23 (M), so older systems
        // skip straight to the callback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (isStoragePermitted() && isLocationPermitted()) {
                afterPermissionCheck();
            } else {
                // The array order fixes the result order: storage is at index 0 and location at
                // index 1, matching the indices read for PERMISSION_CODE_ALL.
                requestPermissions(new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.ACCESS_FINE_LOCATION
                        }, PERMISSION_CODE_ALL
                );
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            afterPermissionCheck();
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    private boolean isStoragePermitted() {
        // getActivity() must be non-null here, otherwise this throws.
        if (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    private boolean isLocationPermitted() {
        if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    //-----------------------------------------------------------------------------
    // Callbacks
    //-----------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Result codes other than the three known ones are ignored.
        switch (requestCode) {
            case PERMISSION_CODE_ALL:
                // Storage is checked before location. If both are granted, the storage check sees
                // permissionLocation still false and does not fire, and the location check then
                // sees permissionStorage true and calls afterPermissionCheck exactly once.
                checkPermissionsStorageResult(grantResults, 0);
                checkPermissionsLocationResult(grantResults, 1);
                break;
            case PERMISSION_CODE_STORAGE:
                checkPermissionsStorageResult(grantResults, 0);
                break;
            case PERMISSION_CODE_LOCATION:
                checkPermissionsLocationResult(grantResults, 0);
                break;
            default:
                break;
        }
    }

    private void checkPermissionsStorageResult(int[] grantResults, int position) {
        // An empty result array, as returned when the request is interrupted, fails the length
        // check and is treated as a denial.
        if (grantResults.length > position && grantResults[position] == PackageManager.PERMISSION_GRANTED) {
            permissionStorage = true;
            // Proceeds only once the other permission is recorded as granted, so
            // afterPermissionCheck waits for both.
            if (permissionLocation) {
                afterPermissionCheck();
            }
        } else {
            // Resetting on denial means a later location grant alone will not call
            // afterPermissionCheck.
            permissionStorage = false;
            explainStoragePermission();
        }
    }

    private void checkPermissionsLocationResult(int[] grantResults, int position) {
        if (grantResults.length > position && grantResults[position] == PackageManager.PERMISSION_GRANTED) {
            permissionLocation = true;
            if (permissionStorage) {
                afterPermissionCheck();
            }
        } else {
            permissionLocation = false;
            explainLocationPermission();
        }
    }

    @Override
    public void onPause() {
        // Cancels the exit-only dialogs before pausing so they are not left open on a paused
        // fragment.
        dismissPermissionAlerts();
        super.onPause();
    }

    private void explainStoragePermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_storage_denied_title);
        // The rationale flag is true after an earlier plain denial and false once the system will
        // no longer show the prompt. In that case the user is sent to the exit-only branch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            builder.setMessage(getString(R.string.permission_storage_explanation))
                    .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Asks again for storage alone, so the result comes back under
                            // PERMISSION_CODE_STORAGE at index 0.
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE_STORAGE);
                        }
                    })
                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    });
            // This dialog is not kept in a field, so onPause does not cancel it.
            AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);
        } else {
            // Exit-only branch: the dialog cannot be cancelled by back or an outside touch, so the
            // only way out is to finish the activity.
            builder.setMessage(getString(R.string.external_storage_permission_through_settings))
                    .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    })
                    .setCancelable(false);
            mStoragePermissionDialog = builder.show();
            mStoragePermissionDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void explainLocationPermission() {
        // Same flow as the storage dialog, but for location, with its own request code and stored
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_location_denied_title);
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            builder.setMessage(getString(R.string.permission_location_explanation))
                    .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_CODE_LOCATION);
                        }
                    })
                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    });
            AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);
        } else {
            builder.setMessage(getString(R.string.location_permission_through_settings))
                    .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    })
                    .setCancelable(false);
            mLocationPermissionDialog = builder.show();
            mLocationPermissionDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void dismissPermissionAlerts() {
        // Either dialog may never have been created, because only the exit-only branch assigns
        // them, so both are null-checked.
        if (mStoragePermissionDialog != null && mStoragePermissionDialog.isShowing()) {
            mStoragePermissionDialog.cancel();
        }
        if (mLocationPermissionDialog != null && mLocationPermissionDialog.isShowing()) {
            mLocationPermissionDialog.cancel();
        }
    }
}
