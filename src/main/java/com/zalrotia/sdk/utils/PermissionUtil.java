/*
 * Runtime permission requests are handled in two steps that share one PermissionRequestObject. ask
 * records the request code and either answers at once or asks the system.
 * onRequestPermissionsResult later compares the code it receives with the recorded one and calls
 * one of the two callbacks. Callbacks must be registered before ask, because ask can call
 * onAllGranted before it returns.
 */
package com.zalrotia.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent runtime permission request: with(activity).request(perms).onAnyDenied(..).onAllGranted(..)
 * .ask(code). The activity must forward its onRequestPermissionsResult to the returned object.
 */
public class PermissionUtil {

    /**
     * Each call starts a new chain, so two requests never share callbacks or a request code.
     */
    public static PermissionObject with(Activity activity) {
        return new PermissionObject(activity);
    }

    public interface OnPermission {
        void call();
    }

    public static class PermissionObject {
        private final Activity activity;

        PermissionObject(Activity activity) {
            this.activity = activity;
        }

        /**
         * The varargs array is kept as passed, not copied.
         */
        public PermissionRequestObject request(String... permissions) {
            return new PermissionRequestObject(activity, permissions);
        }
    }

    public static class PermissionRequestObject {
        private final Activity activity;
        private final String[] permissions;
        private OnPermission anyDenied;
        private OnPermission allGranted;
        /**
         * Stays 0 until ask runs, so a result arriving before ask is matched only when its code is
         * 0.
         */
        private int requestCode;

        PermissionRequestObject(Activity activity, String[] permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        public PermissionRequestObject onAnyDenied(OnPermission anyDenied) {
            this.anyDenied = anyDenied;
            return this;
        }

        public PermissionRequestObject onAllGranted(OnPermission allGranted) {
            this.allGranted = allGranted;
            return this;
        }

        /**
         * Calls onAllGranted at once when nothing is missing; otherwise asks the system only for
         * the missing permissions, and the answer arrives through onRequestPermissionsResult.
         */
        public PermissionRequestObject ask(int requestCode) {
            // Stored before checking, so the result callback can filter on it.
            this.requestCode = requestCode;
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                // For request(CAMERA, LOCATION) with CAMERA already granted, only LOCATION is
                // asked for, and the result then holds a single grant entry.
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }

            // An empty permissions list also lands here and calls onAllGranted without asking the
            // system.
            if (missing.isEmpty()) {
                if (allGranted != null) {
                    allGranted.call();
                }
            } else {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
            }
            return this;
        }

        /**
         * Results for other request codes are ignored. An empty result (the request was
         * interrupted) counts as denied.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != this.requestCode) {
                return;
            }

            // The grant results cover only the permissions that ask found missing. A null or
            // zero-length array leaves granted false.
            boolean granted = grantResults != null && grantResults.length > 0;
            if (granted) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // If the chosen callback was never set, nothing is called.
            if (granted) {
                if (allGranted != null) {
                    allGranted.call();
                }
            } else if (anyDenied != null) {
                anyDenied.call();
            }
        }
    }
}
