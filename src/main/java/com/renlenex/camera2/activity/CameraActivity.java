/*
 * Hosts the camera screen. It asks for the camera permission and, once granted, puts the camera
 * fragment into the container under the tag cameraFragment; it removes that fragment again
 * whenever the permission is missing on resume. From onResume until onStop it observes the
 * application instance and shows an update dialog when the settings report a newer version than
 * the installed one; tapping through opens the market URL. The resumed flag gates showing that
 * dialog, and request code 101 ties each permission request to the camera branch of the result
 * handler.
 */
package com.renlenex.camera2.activity;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.palabs.camera.R;
import com.renlenex.camera2.PABaseApplication;
import com.renlenex.camera2.view.CameraFragment;
import com.renlenex.commonsui.activity.BaseActivity;
import com.renlenex.privateapi.PABaseApplicationInstance;

import java.util.Observable;
import java.util.Observer;

import garteto.dialog.UpdateDialog;

public class CameraActivity extends BaseActivity implements View.OnClickListener, Observer {
    private PABaseApplication application;
    private UpdateDialog updateDialog = null;

    /**
     * True only while fragment transactions may run; committing a dialog after state is saved
     * would throw, so update builds the dialog but skips showing it while this is false.
     */
    private boolean resumed;
    private CameraFragment cameraFragment;
    // Set once the camera permission has been asked for, so this screen asks only once.
    private boolean permissionRequested;

    /**
     * Opens the market URL from the current settings in whichever app handles a view intent.
     */
    private View.OnClickListener marketClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PABaseApplicationInstance.getInstance().getSettings().marketUrl));
            startActivity(i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        application = (PABaseApplication) getApplication();

        // On recreation the fragment manager restores the fragment itself, so this setup runs only
        // on a first launch.
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // Both branches send the same request; the answer arrives in
                // onRequestPermissionsResult with code 101.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            101 );
                } else {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            101 );
                }
                permissionRequested = true;
            } else {
                // Permission already held: reuse the tagged fragment if one exists, else make a
                // new one.
                FragmentManager fragmentManager = getFragmentManager();
                cameraFragment = (CameraFragment) fragmentManager.findFragmentByTag("cameraFragment");
                if(cameraFragment == null) {
                    cameraFragment = CameraFragment.newInstance();
                }
                FragmentTransaction fragmentTransaction =  fragmentManager.beginTransaction();
                // A fragment not yet added replaces whatever is in the container; an added but
                // hidden one is shown instead.
                if (!cameraFragment.isAdded()) {
                    fragmentTransaction.replace(R.id.container, cameraFragment, "cameraFragment");
                } else if (!cameraFragment.isVisible()) {
                    fragmentTransaction.show(cameraFragment);
                }
                fragmentTransaction.commit();
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission no camera fragment may stay in the container, so any restored one
        // is removed before asking.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            FragmentManager fragmentManager = getFragmentManager();            FragmentTransaction fragmentTransaction =  fragmentManager.beginTransaction();
            // After a recreation the fragment manager has restored the fragment under its tag.
            cameraFragment = (CameraFragment) fragmentManager.findFragmentByTag("cameraFragment");
            if(cameraFragment != null) {
                fragmentTransaction.remove(cameraFragment).commit();
            }
            if (permissionRequested) {
                // Asked already, by onCreate or an earlier resume; a denial resumes this screen too.
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        101 );
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        101 );
            }
            permissionRequested = true;

        }
        // Paired with deleteObserver in onStop, so settings changes reach this screen only between
        // resume and stop.
        PABaseApplicationInstance.getInstance().addObserver(this);
        resumed = true;
        // settings that arrived before this screen was observing
        update(PABaseApplicationInstance.getInstance(), null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PABaseApplicationInstance.getInstance().deleteObserver(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.e("CameraActivity", "onRequestPermissionsResult");
        // An interrupted request delivers empty arrays, and nothing is done then.
        if(grantResults.length ==0){
            return;
        }
            // Each request here asks for one permission, so only the first result is checked; a
            // denial does nothing here, and the next resume removes any camera fragment without
            // asking again.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                switch (requestCode) {
                    case 101: {
                        Log.e("CameraActivity", "Camera_Permission");
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // The fresh fragment goes in under the same tag that onCreate and
                            // onResume look up.
                            cameraFragment = CameraFragment.newInstance();
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, cameraFragment, "cameraFragment")
                                    .commit();
                        }
                        return;
                    }
                    case 102:{
                        Log.e("CameraActivity", "Write_External_Storage_Permission");
                    }
                    // falls through to the Internet_Permission log
                    case 103:{
                        Log.e("CameraActivity", "Internet_Permission");

                        return;
                    }

                }
            }



    }

    @Override
    public void update(Observable observable, Object data) {
        // A visible tagged dialog means there is nothing to do; a hidden or detached one is
        // removed in the same transaction that may show the new dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("updateDialog");
        if(prev != null) {
            if(prev.isAdded() && prev.isVisible()) {
                return;
            }
            ft.remove(prev);
            ft.addToBackStack(null);
        }

        // For example, settings version 12 against installed code 10 builds the dialog, while 10
        // against 10 does not.
        if (PABaseApplicationInstance.getInstance().getSettings().version > PABaseApplicationInstance.getInstance().getVersionCode()   && !isFinishing()) {
            UpdateDialog.Builder builder = new UpdateDialog.Builder();
            builder.message = "New version of App is available, do you wan't to update?";
            builder.title = "New Version";
            updateDialog = builder.setTheme(com.palabs.camera.R.style.Theme_Renlenex_Dialog, com.palabs.camera.R.style.Theme_Renlenex_Dialog).build();
            updateDialog.clickListener = marketClickListener;
            // When not resumed the dialog is built but not shown; the call made from the next
            // onResume shows it.
            if(resumed) {
                updateDialog.show(ft,"updateDialog");
            }
        }
    }
}
