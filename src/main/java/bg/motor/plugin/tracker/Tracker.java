/*
 * Cordova plugin that records GPS fixes for a time-limited tracking session and hands them to
 * JavaScript. execute looks up the action in the methods map, and each handler checks its input
 * and then calls a synchronized do* method. A start creates a scheduler that recomputes the
 * countdown from the start instant, and a single-thread executor on which LocationManager delivers
 * GPS fixes to the listener. It also tells TrackerForegroundService to show its notification.
 * Fixes go into TrackState only while tracking and with time left, and when the countdown hits
 * zero doStopTracking shuts everything down. TrackState is kept after a stop, so getState and
 * deleteLocationsAtOrBefore still work until clear. All shared fields are guarded by the Tracker
 * monitor.
 */
package bg.motor.plugin.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tracker extends CordovaPlugin {


    /**
     * Checked in list order by getMissingPermissions, so start fails unless all three, background
     * location included, are granted.
     */
    private static final List<String> requiredPermissions = Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    );

    private static final String TAG = "Tracker";

    /**
     * True only between doStartTracking and doStopTracking, while trackState outlives a stop until
     * doClear or a start with another id.
     */
    private boolean isTracking = false;
    private TrackState trackState;
    /**
     * Base values for calculateRemainingTime; both are null whenever tracking is stopped.
     */
    private Instant trackingStartTime = null;
    private Integer initialSecondsRemaining = null;
    private ScheduledExecutorService scheduler;

    private LocationManager locationManager;
    private LocationListener locationListener;

    private ExecutorService locationExecutor;

    /**
     * Maps the JavaScript action names to handlers, whose method references are bound to this
     * plugin instance.
     */
    private Map<String, ICordovaCall> methods = new HashMap<String, ICordovaCall>() {{
        put("start", Tracker.this::startTracking);
        put("stop", Tracker.this::stopTracking);
        put("getState", Tracker.this::getState);
        put("deleteLocationsAtOrBefore", Tracker.this::deleteLocationsAtOrBefore);
        put("clear", Tracker.this::clear);
    }};

    /**
     * Returns false only for an unknown action; a known action returns true even when its handler
     * reports an error through the callback.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        // Method to handle cordova commands
        if (methods.containsKey(action)) {
            Log.d(TAG, "calling:" + action);
            methods.get(action).execute(data, callbackContext);
        } else {
            callbackContext.error("Invalid function " + action);
            return false;
        }
        return true;
    }

    /**
     * Expects data as [trackingId, secondsRemaining, positionIntervalSeconds, minTimeMilli,
     * minDistanceMeters]; a missing or non-numeric entry makes getLong or getInt throw
     * JSONException, which is reported as an error.
     */
    final void startTracking(JSONArray data, CallbackContext callbackContext) {
        Log.d(TAG, "startTracking inside");
        String missingPermission = getMissingPermissions();
        if (missingPermission != null) {
            callbackContext.error("Missing permissions:" + missingPermission);
            return;
        }

        if (data.length() >= 2) {
            try {
                long trackingId = data.getLong(0);
                int secondsRemaining = data.getInt(1);
                int positionIntervalSeconds = data.getInt(2);
                int minTimeMilli = data.getInt(3);
                int minDistanceMeters = data.getInt(4);
                doStartTracking(trackingId, secondsRemaining, positionIntervalSeconds, minTimeMilli, minDistanceMeters);
                // Reported whenever doStartTracking returns, including when it left an existing
                // state with the same id untouched.
                callbackContext.success("Started tracking");
            } catch (JSONException e) {
                callbackContext.error("Could not get trackingId and secondsRemaining.");
            }
        } else {
            callbackContext.error("Timestamp is required.");
        }
    }

    /**
     * After a stop the state stays readable, so a second stop reports "Not tracking currently".
     */
    final void stopTracking(JSONArray data, CallbackContext callbackContext) {
        if (trackState == null || !isTracking) {
            callbackContext.error("Not tracking currently");
        } else {
            doStopTracking();
            callbackContext.success("Stopped tracking");
        }
    }

    final void getState(JSONArray data, CallbackContext callbackContext) {
        if (trackState == null) {
            callbackContext.error("Not tracking currently");
        } else {
            doGetState(callbackContext);
        }
    }

    /**
     * The comparison is inclusive on Location.getTime, in milliseconds: with timestamp 1000, fixes
     * at 999 and 1000 are removed and one at 1001 is kept.
     */
    final void deleteLocationsAtOrBefore(JSONArray data, CallbackContext callbackContext) {
        if (trackState == null) {
            callbackContext.error("Not tracking currently");
        } else if (data.length() >= 1) {
            try {
                long timestamp = data.getLong(0);
                doDeleteLocationsAtOrBefore(timestamp);
                callbackContext.success("Locations before timestamp " + timestamp + " have been deleted.");
            } catch (JSONException e) {
                callbackContext.error("Could not delete locations before timestamp.");
            }
        } else {
            callbackContext.error("Timestamp is required.");
        }
    }

    /**
     * Takes distance before time, the reverse of requestLocationUpdates. The distance is used
     * twice, once as the platform filter and once as a check against the last stored fix.
     */
    private synchronized void getLocationFromManager(int minLocationDistance, int minLocationTime) {
        Log.d(TAG, "initiate getLocationFromManager");
        locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);

        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                synchronized (Tracker.this) {
                    // Runs on the locationExecutor thread. Fixes arriving after stop or after the
                    // timer reaches zero are dropped.
                    if (trackState == null || trackState.getSecondsRemaining() <= 0 || !isTracking) {
                        Log.d(TAG, "Skipping location adding, not currently tracking");
                        return;
                    }

                    Location lastAdded = trackState.getLastAdded();
                    // Compared with the last stored fix, not the last received one. With a 10 m
                    // minimum, a fix 6 m away is dropped, and the next fix, 12 m from the stored
                    // one, is kept even though it is only 6 m from the dropped fix.
                    if (lastAdded != null && lastAdded.distanceTo(location) < minLocationDistance) {
                        Log.d(TAG, "Skipping location adding, distance from last is under meters:" + minLocationDistance);
                        // Java monitors are reentrant, so this synchronized call works while
                        // Tracker.this is already held. Dropped fixes still advance the countdown.
                        updateSecondsRemaining();
                        return;
                    }

                    trackState.getLocations().add(location);
                    // Becomes the reference point for the distance check and is not cleared when
                    // deleteLocationsAtOrBefore removes the fix from the list.
                    trackState.setLastAdded(location);
                    Log.d(TAG, "Location added:" + location.getLatitude() + " " + location.getLongitude());

                    updateSecondsRemaining();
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
        };

        // GPS provider only. Callbacks are delivered on locationExecutor, so it must exist before
        // this call.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minLocationTime, minLocationDistance, locationExecutor, locationListener);
    }

    /**
     * Stops tracking and resets the tracker state.
     */
    final void clear(JSONArray data, CallbackContext callbackContext) {
        // Works in any state, since doStopTracking checks each resource for null before releasing
        // it.
        doClear();
        callbackContext.success("Tracker state successfully reset.");
    }

    /**
     * A different id first clears the old state, stopping any running session. A new session
     * starts only when no state is held, so the same id as a stopped state does nothing until
     * clear. The executors are created before getLocationFromManager because updates are delivered
     * on locationExecutor.
     */
    private void doStartTracking(long trackingId, int secondsRemaining, int positionIntervalSeconds, int minTimeMilli, int minDistanceMeters) {
        Log.d(TAG, "doStartTracking");
        if (trackState != null && !Objects.equals(trackingId, trackState.getId())) {
            doClear();
        }

        if (!isTracking && trackState == null) {
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
            locationExecutor = Executors.newSingleThreadExecutor();
            isTracking = true;
            initialSecondsRemaining = secondsRemaining;
            trackingStartTime = Instant.now();
            trackState = new TrackState();
            trackState.setId(trackingId);
            trackState.setLocations(new ArrayList<>());
            trackState.setSecondsRemaining(secondsRemaining);
            startForegroundService();
            // Only how often the countdown is checked; the value itself comes from the wall clock.
            // With 600 seconds and a 30-second interval it reads about 570, 540 and so on, and
            // stops at the first check after 600 seconds.
            scheduler.scheduleAtFixedRate(this::updateSecondsRemaining, positionIntervalSeconds, positionIntervalSeconds, TimeUnit.SECONDS);
            getLocationFromManager(minDistanceMeters, minTimeMilli);
        }
    }

    /**
     * Returns the first permission not granted, or null when all are granted.
     */
    private String getMissingPermissions() {
        for (String permission : requiredPermissions) {
            if (!cordova.hasPermission(permission)) {
                return permission;
            }
        }
        return null;
    }

    /**
     * Called from the scheduler thread and the location thread. Recomputing from the start time,
     * rather than decrementing, keeps late or skipped ticks from drifting the count. Once the
     * count reaches zero tracking stops, and later calls return at the guard.
     */
    private synchronized void updateSecondsRemaining() {
        if (!isTracking || trackState == null || trackState.getSecondsRemaining() <= 0) {
            return;
        }
        final int updatedSecondsRemaining = calculateRemainingTime(trackingStartTime, initialSecondsRemaining);
        Log.d(TAG, "Updated seconds remaining:" + updatedSecondsRemaining);
        this.trackState.setSecondsRemaining(updatedSecondsRemaining);
        if (this.trackState.getSecondsRemaining() <= 0) {
            doStopTracking();
            Log.d(TAG, "Tracking stopped due to timer reaching zero.");
        }
    }

    /**
     * Builds {locations:[{latitude, longitude, timestamp}], secondsRemaining, id}. A JSONException
     * on one fix, such as a NaN coordinate, drops only that fix.
     */
    private synchronized void doGetState(CallbackContext callbackContext) {
        final JSONArray locationsDto = new JSONArray();
        for (final Location location : trackState.getLocations()) {
            final JSONObject locationObj = new JSONObject();
            try {
                locationObj.put("latitude", location.getLatitude());
                locationObj.put("longitude", location.getLongitude());
                locationObj.put("timestamp", location.getTime());
                locationsDto.put(locationObj);
            } catch (JSONException exc) {
                Log.d(TAG, exc.getMessage());
            }
        }
        final JSONObject trackStateDto = new JSONObject();
        try {
            trackStateDto.put("locations", locationsDto);
            trackStateDto.put("secondsRemaining", trackState.getSecondsRemaining());
            trackStateDto.put("id", trackState.getId());
        } catch (JSONException exc) {
            Log.d(TAG, exc.getMessage());
        }
        callbackContext.success(trackStateDto);
    }

    private synchronized void doDeleteLocationsAtOrBefore(long timestamp) {
        trackState.getLocations().removeIf(location -> location.getTime() <= timestamp);
    }

    /**
     * Stops first, then drops the state, so later getState and delete calls report "Not tracking
     * currently".
     */
    private synchronized void doClear() {
        doStopTracking();
        this.trackState = null;
    }

    /**
     * Sends the stop intent on every call. Nulling the executors makes the next start create fresh
     * ones, and shutdownNow interrupts any tick or fix in progress.
     */
    private synchronized void doStopTracking() {
        Log.d(TAG, "doStopTracking");
        stopForegroundService();

        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        if (locationExecutor != null) {
            locationExecutor.shutdownNow();
            locationExecutor = null;
        }

        isTracking = false;
        trackingStartTime = null;
        initialSecondsRemaining = null;
        Log.d(TAG, "stopping tracking success");
    }

    /**
     * Releases the listener, threads and notification when the plugin is torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        doStopTracking();
    }

    /**
     * Clamped at zero. For example, 600 with 125.7 seconds elapsed gives 600 − 125 = 475, and
     * after 700 seconds it gives −100, which becomes 0.
     */
    public static int calculateRemainingTime(Instant startTime, int startingValue) {
        return (int) Math.max(startingValue - Duration.between(startTime, Instant.now()).getSeconds(), 0L);
    }

    /**
     * The "stop" and "start" actions are the strings matched in
     * TrackerForegroundService.onStartCommand.
     */
    public void stopForegroundService() {
        final Activity activity = cordova.getActivity();
        Intent fgStopIntent = new Intent(activity, TrackerForegroundService.class);
        fgStopIntent.setAction("stop");
        activity.getApplicationContext().startService(fgStopIntent);
    }

    public void startForegroundService() {
        final Activity activity = cordova.getActivity();
        Intent fgStartIntent = new Intent(activity, TrackerForegroundService.class);
        fgStartIntent.setAction("start");
        activity.getApplicationContext().startService(fgStartIntent);
    }

    /**
     * The handlers mutate the location list in place through getLocations, under the Tracker
     * monitor.
     */
    private static class TrackState {
        private Long id;
        private List<Location> locations = new ArrayList<>();
        private Integer secondsRemaining;
        private Location lastAdded;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public List<Location> getLocations() {
            return locations;
        }

        public void setLocations(List<Location> locations) {
            this.locations = locations;
        }

        public Integer getSecondsRemaining() {
            return secondsRemaining;
        }

        public void setSecondsRemaining(Integer secondsRemaining) {
            this.secondsRemaining = secondsRemaining;
        }

        public Location getLastAdded() {
            return lastAdded;
        }

        public void setLastAdded(Location lastAdded) {
            this.lastAdded = lastAdded;
        }
    }

    /**
     * Shared signature of the handlers in the methods map.
     */
    interface ICordovaCall {
        void execute(JSONArray array, CallbackContext callbackContext);
    }
}
