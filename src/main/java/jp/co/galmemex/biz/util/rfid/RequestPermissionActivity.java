/*
 * Asks the user for the runtime permissions the reader needs and lets non-UI code wait for the
 * answer. startPermissionRequest closes the shared ConditionVariable. It then either reopens it at
 * once, when everything is already granted, or launches this activity, which reopens it when it
 * finishes, whatever the outcome. waitForPermissionRequested blocks on that variable, and callers
 * then check isAllPermissionGranted for the real result.
 */
package jp.co.galmemex.biz.util.rfid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.stream.Stream;

public class RequestPermissionActivity extends AppCompatActivity {

    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION"
    };
    private static final String[] REQUIRED_PERMISSIONS_ANDROID12 = {
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_SCAN"
    };
    private static final String[] REQUIRED_PERMISSIONS_TEC = {
            "android.permission.WRITE_EXTERNAL_STORAGE",  }
            ;

    private static final int PERMISSION_REQUEST_CODE = 2000;

    /**
     * Shared by the static helpers and the activity instance: closed means a request is still
     * pending, and open means it has been answered or was not needed.
     */
    private static final ConditionVariable sPermissionRequested = new ConditionVariable();

    private static String[] usePermissions() {

            // Builds the list in a fixed order: location, then the two Bluetooth permissions only
            // on Android 12 (API 31) and later, then storage. The result therefore always holds at
            // least two entries.
            Stream.Builder<String> builder = Stream.builder();
            Arrays.stream(REQUIRED_PERMISSIONS).forEach(builder::add);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Arrays.stream(REQUIRED_PERMISSIONS_ANDROID12).forEach(builder::add);
            }
            Arrays.stream(REQUIRED_PERMISSIONS_TEC).forEach(builder::add);
            return builder.build().toArray(String[]::new);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When nothing is missing no dialog is shown; the activity reports success and closes
        // immediately.
        if(isAllPermissionGranted()){
            setResult(RESULT_OK);
            sPermissionRequested.open();
            finish();
        }else {
            ActivityCompat.requestPermissions(this, usePermissions(), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored, so the variable stays closed until a
        // matching answer arrives.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        // Re-reads the granted state instead of using grantResults, so the result reflects every
        // listed permission.
        if (isAllPermissionGranted()) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Opened in both outcomes, so a waiter wakes even when the user denies.
        sPermissionRequested.open();
        finish();
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isAllPermissionGranted(Context context){
        // Stops at the first missing permission, so the result is true only when every listed
        // permission is granted.
        boolean isPermit = false;
        for(String permission:usePermissions()){
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            isPermit = permissionCheck == PackageManager.PERMISSION_GRANTED;
            if(!isPermit) break;
        }
        return isPermit;
    }

    private boolean isAllPermissionGranted(){
        return isAllPermissionGranted(this);
    }

    @SuppressWarnings("WeakerAccess")
    public static void waitForPermissionRequested(Context context){
        // Wakes every 100 ms to re-check, so it returns once the variable is opened or once
        // everything has been granted by another route, whichever comes first.
        while(true){
            if(sPermissionRequested.block(100)) return;
            if(isAllPermissionGranted(context)) return;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void startPermissionRequest(Context context){
        sPermissionRequested.close();
        if(isAllPermissionGranted(context)){
            sPermissionRequested.open();
        }else {
            Intent intent = new Intent(context, RequestPermissionActivity.class);
            // The caller's context need not be an activity, and starting an activity from a
            // non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Closing without starting anything makes the next wait block until a new request is answered
     * or permissions become granted.
     */
    public static void resetPermissionRequestFinished(){
        sPermissionRequested.close();
    }

}
