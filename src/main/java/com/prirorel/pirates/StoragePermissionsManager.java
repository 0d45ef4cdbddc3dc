/*
 * Asks the user for external-storage read and write permissions and reports the result to the
 * native engine as granted or denied. RequestStoragePermissions moves to the UI thread, may first
 * show a localized rationale dialog, and then requests each missing permission one at a time. The
 * activity must pass its permission results to HandleRequestPermissionsResult and its activity
 * results to HandleActivityResult; the pending flags tie those callbacks to the requests sent
 * here. If the final answer is still a denial and the platform will not prompt again, a dialog
 * offers to open the app's settings screen, and the state is checked again on return.
 */
package com.prirorel.pirates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class StoragePermissionsManager {

    // ============================================================
    // Permission request codes
    private static int READ_EXTERNAL_STORAGE_REQUEST_CODE   = 100;
    /**
     * The separate codes let HandleRequestPermissionsResult tell which prompt answered. They also
     * let HandleActivityResult recognise the return from the settings screen.
     */
    private static int WRITE_EXTERNAL_STORAGE_REQUEST_CODE  = 101;
    private static int REQUEST_PERMISSION_SETTING = 10801;

    // ============================================================
    // Object members
    private boolean mWriteExtStorageRequestPending = false;
    /**
     * Set in DoPermissionsRequest and cleared as each result arrives. A result is only handled
     * while at least one flag is set.
     */
    private boolean mReadExtStorageRequestPending = false;
    /**
     * Records whether a rationale was due before the request. HandlePermissionsRequestResult uses
     * it to choose between the blocked dialog and the brief one.
     */
    private boolean mShouldShowRequestPermissionRationale = false;

    // ============================================================
    public boolean ShouldRequestStoragePermissions()
    {
        // True when either permission is missing; it returns false only when both are held.
        return !(HasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && HasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    public void RequestStoragePermissions()
    {
        // Callers may be off the UI thread, because all dialog and request work is posted to the
        // activity's UI thread.
        Log.i("pirates","Debug: Run on Ui Thread SyncRequestStoragePermissions");
        FullscreenActivity.mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("pirates", "Debug: Running SyncRequestStoragePermissions");
                SyncRequestStoragePermissions();
            }
        });
    }

    private void SyncRequestStoragePermissions()
    {
        // Check if we should show rationale before running request
        mShouldShowRequestPermissionRationale = ShouldShowRequestPermissionRationale();

        // In the rationale dialog, OK goes on to the system prompts, while Cancel or dismissing
        // the dialog reports a denial without asking.
        if (mShouldShowRequestPermissionRationale)
        {
            AlertDialog dialog = new AlertDialog.Builder(FullscreenActivity.mSingleton)
                    .setTitle(NativeEngine.GetLocalizedString("permissions_storage_detailed_title"))
                    .setMessage(NativeEngine.GetLocalizedString("permissions_storage_detailed_message"))
                    .setPositiveButton(NativeEngine.GetLocalizedString("permissions_storage_detailed_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DoPermissionsRequest();
                        }
                    })
                    .setNegativeButton(NativeEngine.GetLocalizedString("permissions_storage_detailed_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NativeEngine.NotifyStoragePermissionsDenied();
                        }
                    })
                    .create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    NativeEngine.NotifyStoragePermissionsDenied();
                }
            });
            dialog.show();
        }
        else
        {
            DoPermissionsRequest();
        }
    }

    // ============================================================
    // App Calls
    public void HandleActivityResult( int requestCode, int resultCode, Intent data )
    {
        // On return from the settings screen, the answer comes from the current grant state,
        // because that screen sends back no permission result.
        if( requestCode == REQUEST_PERMISSION_SETTING )
        {
            HandlePermissionsRequestResult(!ShouldRequestStoragePermissions());
        }
    }

    /**
     * Returns whether the result belonged to a request sent from here, so the caller can handle
     * other results itself.
     */
    public boolean HandleRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        boolean wasProcessed = false;

        if( requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE || requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE)
        {
            if (mReadExtStorageRequestPending || mWriteExtStorageRequestPending)
            {
                wasProcessed = true;

                if (requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE)
                {
                    mReadExtStorageRequestPending = false;
                    // Example with both permissions missing: READ is sent first. Its result clears
                    // the read flag and sends WRITE from here, and only the WRITE result finishes
                    // the round.
                    if (mWriteExtStorageRequestPending)
                        ActivityCompat.requestPermissions(FullscreenActivity.mSingleton, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                }

                if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE)
                    mWriteExtStorageRequestPending = false;

                // The outcome is taken from the current grant state rather than from grantResults,
                // so one check covers both permissions.
                if (!mReadExtStorageRequestPending && !mWriteExtStorageRequestPending)
                {
                    boolean needsSomePermissions = ShouldRequestStoragePermissions();
                    HandlePermissionsRequestResult(!needsSomePermissions);
                }
            }
        }

        return wasProcessed;
    }

    // ============================================================
    // Object Helper Methods
    private void DoPermissionsRequest()
    {
        // Only missing permissions are requested, each in its own call. The platform cancels a
        // request sent while another is pending, so WRITE is sent once READ's answer has come
        // back. If both are already held, nothing becomes pending and no result callback follows.
        if (!HasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            mReadExtStorageRequestPending = true;
            ActivityCompat.requestPermissions(FullscreenActivity.mSingleton, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
        }

        if (!HasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            mWriteExtStorageRequestPending = true;
            if (!mReadExtStorageRequestPending)
                ActivityCompat.requestPermissions(FullscreenActivity.mSingleton, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        }
    }

    private boolean HasPermission(String thePermission)
    {
        return ContextCompat.checkSelfPermission(FullscreenActivity.mSingleton, thePermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks only at permissions not yet held, and returns true if the platform would explain
     * either one. Per Android's behaviour it is false both before the first request and after the
     * user chose not to be asked again.
     */
    private boolean ShouldShowRequestPermissionRationale()
    {
        boolean showRequestPermissionRationale = false;

        if (!HasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            showRequestPermissionRationale |= ActivityCompat.shouldShowRequestPermissionRationale(FullscreenActivity.mSingleton, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!HasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            showRequestPermissionRationale |= ActivityCompat.shouldShowRequestPermissionRationale(FullscreenActivity.mSingleton, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return showRequestPermissionRationale;
    }


    private void HandlePermissionsRequestResult(boolean isGranted)
    {
        // When nothing was granted and no rationale was due either before or after the request,
        // the prompt is treated as blocked, and a dialog offers the settings screen. Otherwise a
        // brief note is shown, but only if no rationale dialog came before it.
        if (isGranted)
            NativeEngine.NotifyStoragePermissionsGranted();
        else if (!mShouldShowRequestPermissionRationale && !ShouldShowRequestPermissionRationale())
        {
            AlertDialog dialog = new AlertDialog.Builder(FullscreenActivity.mSingleton)
                    .setTitle(NativeEngine.GetLocalizedString("permissions_storage_blocked_title"))
                    .setMessage(NativeEngine.GetLocalizedString("permissions_storage_blocked_message"))
                    .setPositiveButton(NativeEngine.GetLocalizedString("permissions_storage_blocked_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", FullscreenActivity.mSingleton.getPackageName(), null);
                            i.setData(uri);
                            // Opens this app's details screen. Its return reaches
                            // HandleActivityResult with REQUEST_PERMISSION_SETTING, and that
                            // re-checks the grants.
                            FullscreenActivity.mSingleton.startActivityForResult(i,REQUEST_PERMISSION_SETTING);
                        }
                    })
                    .setNegativeButton(NativeEngine.GetLocalizedString("permissions_storage_blocked_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NativeEngine.NotifyStoragePermissionsDenied();
                        }
                    })
                    .create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    NativeEngine.NotifyStoragePermissionsDenied();
                }
            });
            dialog.show();
        }
        else
        {
            if (!mShouldShowRequestPermissionRationale)
            {
                AlertDialog dialog = new AlertDialog.Builder(FullscreenActivity.mSingleton)
                        .setMessage(NativeEngine.GetLocalizedString("permissions_storage_brief_message"))
                        .setPositiveButton(NativeEngine.GetLocalizedString("permissions_storage_brief_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                dialog.show();
            }
            // The denial is reported right away, without waiting for the brief dialog to be
            // closed.
            NativeEngine.NotifyStoragePermissionsDenied();
        }
    }
}
