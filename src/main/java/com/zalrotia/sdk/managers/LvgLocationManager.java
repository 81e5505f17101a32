/*
 * Tracks the device's best known location and publishes it to CommonSingleton as a LatLng.
 * registryLocationUpdates must run first: it seeds the estimate with the last network fix and
 * subscribes this listener to network and GPS updates, and removeLocationUpdates uses the manager
 * it stored. Each incoming fix goes through isBetterLocation, which weighs age, accuracy and
 * provider against the current best. A separate static check counts, in a StoreBox preferences
 * file, how often the GPS enable dialog was shown.
 */
package com.zalrotia.sdk.managers;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.constants.ConstantsErrors;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

public class LvgLocationManager implements LocationListener {

    /**
     * Also the age gap in isBetterLocation beyond which a fix counts as significantly newer or
     * older.
     */
    public static final int LOCATION_CHANGE_TIMEOUT = 60000;    // 1 minute
    public static final int LOCATION_CHANGE_DISTANCE = 50;      // 50 meters

    /**
     * Best fix accepted so far; null until a non-null fix arrives.
     */
    private Location lastBestLocation;
    public static final int MAX_ENABLE_MESSAGE = 2;

    private static LvgLocationManager lvgLocationManager = null;
    private LocationManager locationManager;
    public static LocationPrefs locationPrefs;

    public static LvgLocationManager getInstance() {
        if (lvgLocationManager == null) {
            lvgLocationManager = new LvgLocationManager();
        }
        return lvgLocationManager;
    }

    public void registryLocationUpdates(Context context) {
        try {
            // Get the location manager
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // May be null when the network provider has no cached fix; onLocationChanged skips a
            // null fix.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            onLocationChanged(location);
            // Both providers feed this listener, each asked for a minimum interval of 60 s and a
            // minimum distance of 50 m between updates.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_CHANGE_TIMEOUT, LOCATION_CHANGE_DISTANCE, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_CHANGE_TIMEOUT, LOCATION_CHANGE_DISTANCE, this);
        } catch (Exception e) {
            // A failure anywhere in the block is reported with ERROR_INIT_LOC_MANAGER and does not
            // propagate; a subscription made before the failure stays active.
            ErrorHandler.getInstance().setError(e, ConstantsErrors.ERROR_INIT_LOC_MANAGER);
            e.printStackTrace();
        }
    }

    public void removeLocationUpdates() {
        // Needs registryLocationUpdates to have set locationManager first.
        locationManager.removeUpdates(this);
    }

    /**
     * While GPS is off, it shows the enable dialog at most MAX_ENABLE_MESSAGE (2)
     * times. The count is persisted, so this limit holds across restarts, and it goes back to 0
     * once GPS is on.
     */
    public static void checkLocationServiceEnabled(Activity context) {
        if (locationPrefs == null) {
            // Built from the first activity passed and reused by all later calls.
            locationPrefs  = StoreBox.create(context, LocationPrefs.class);
        }

        if (!CommonUtils.isEnabledGPS(context)) {
            if (locationPrefs.getMessageCount() < MAX_ENABLE_MESSAGE) {
                LvgDialogs.showEnableGPSDialog(context);
                locationPrefs.setMessageCount(locationPrefs.getMessageCount() + 1);
            }
        } else {
            locationPrefs.setMessageCount(0);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The stored best fix is republished even when the new fix is rejected. A missing fix (no
        // last known network fix at registration) is never taken.
        if (location != null && isBetterLocation(location, lastBestLocation)) {
            lastBestLocation = location;
        }
        if(lastBestLocation != null) {
            LatLng latLng = new LatLng(lastBestLocation.getLatitude(), lastBestLocation.getLongitude());
            CommonSingleton.getInstance().setCurrentLocation(latLng);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isLocationUpdateFlag = true;
        if (currentBestLocation != null) {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: a fix 90 s newer than the best is taken outright, one 70 s older is
            // dropped, and anything within 60 s either way falls through to the accuracy checks.
            boolean isSignificantlyNewer = timeDelta > LOCATION_CHANGE_TIMEOUT;
            boolean isSignificantlyOlder = timeDelta < -LOCATION_CHANGE_TIMEOUT;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                isLocationUpdateFlag = true;
            } else if (isSignificantlyOlder) {
                isLocationUpdateFlag = false;
            } else {
                // Accuracy is a radius in meters, so a negative delta means the new fix is
                // tighter; the int cast truncates, so 10.4 m against 10.0 m counts as equal.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());
                if (isMoreAccurate) {
                    isLocationUpdateFlag = true;
                } else if (isNewer && !isLessAccurate) {
                    isLocationUpdateFlag = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isLocationUpdateFlag = true;
                } else {
                    // Covers an older or same-time fix that is not more accurate, and a newer one
                    // more than 200 m worse.
                    isLocationUpdateFlag = false;
                }
            }
        }
        return isLocationUpdateFlag;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Persists the dialog count under REF_COUNT in LOCATION_PREFERENCES, written with
     * SharedPreferences apply.
     */
    @SaveOption(SaveMode.APPLY)
    @FilePreferences("LOCATION_PREFERENCES")
    public interface LocationPrefs {
        @KeyByString("REF_COUNT")
        void setMessageCount(int count);

        @KeyByString("REF_COUNT")
        int getMessageCount();
    }
}
