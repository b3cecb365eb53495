/*
 * Drives the Tracker plugin end to end through a live MainActivity under Robolectric. Each test
 * passes an action name and a JSON argument array to execute, captures the PluginResult the plugin
 * sends back, and checks the messages and the service intents recorded by the shadow application.
 * GPS fixes are injected through the shadow LocationManager and arrive asynchronously, so
 * assertions on recorded locations poll getState until a condition holds. Setup grants all three
 * location permissions before the activity starts, and a test that wants a refusal revokes one
 * explicitly. The last two tests drive TrackerForegroundService directly to check its notification
 * and its self-stop.
 */
package bg.motor.plugin.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import bg.ereg.autoschool.MainActivity;

import java.util.Arrays;
import java.util.function.Predicate;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/** Tracker's actions as the app's page calls them, through the running MainActivity's Cordova host. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Granted together before each launch. The refusal test denies only the background permission
     * to trigger start's permission error.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    private Application app;
    private ActivityController<MainActivity> controller;
    private Tracker tracker;
    /**
     * Holds the last result the plugin sent for the current call. It is reset to null on every
     * call, so a result left over from an earlier call is never read as a new one.
     */
    private PluginResult result;
    /**
     * Holds the return value of the last execute call, which is false for an unknown action.
     */
    private boolean returned;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The plugin is taken from the live host, so the tests use the very instance that
        // config.xml registered.
        SystemWebView webView = controller.get().findViewById(100);
        tracker = (Tracker) webView.getCordovaWebView().getPluginManager().getPlugin("Tracker");
    }

    /**
     * Wraps the arguments in a JSONArray in the given order, so call("start", 7, 600, 1, 0, 0)
     * passes [7,600,1,0,0]. The anonymous CallbackContext captures the result instead of
     * forwarding it. The method returns null if the plugin has sent nothing by the time execute
     * returns.
     */
    private PluginResult call(String action, Object... args) {
        result = null;
        returned = tracker.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
        return result;
    }

    private void assertOk(String message, PluginResult r) {
        // The plugin's message doubles as the failure text, so a wrong status shows what the
        // plugin reported.
        assertEquals(r.getStrMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
        assertEquals(message, r.getStrMessage());
    }

    private void assertError(String message, PluginResult r) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        assertEquals(message, r.getStrMessage());
    }

    private void start(long id, int secondsRemaining, int minDistance) {
        // Arguments are id, secondsRemaining, 1, 0 and minDistance, and the third and fourth are
        // always 1 and 0 in these tests.
        assertOk("Started tracking", call("start", id, secondsRemaining, 1, 0, minDistance));
    }

    private void fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The time set here is what getState later reports as timestamp, so fix(..., 1000) comes
        // back with a timestamp of 1000.
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private JSONObject state() throws Exception {
        PluginResult r = call("getState");
        // A non-OK status fails here with the plugin's message, so state() is only usable while a
        // session exists. The no-session case is tested with call and assertError instead.
        assertEquals(r.getStrMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
        return new JSONObject(r.getMessage());
    }

    /** Fixes and timer ticks arrive on the plugin's own threads. */
    private JSONObject await(Predicate<JSONObject> condition) throws Exception {
        // Polls every 20 ms for up to 5 s. The state is fetched once more to build the failure
        // message.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            JSONObject state = state();
            if (condition.test(state)) {
                return state;
            }
        }
        throw new AssertionError("timed out, state " + state());
    }

    private JSONObject awaitLocations(int count) throws Exception {
        // If the locations key is missing, optJSONArray returns null and this throws instead of
        // continuing to poll.
        return await(s -> s.optJSONArray("locations").length() == count);
    }

    private String nextServiceAction() {
        // Removes the oldest queued service intent, so each call consumes one. Tests clear the
        // queue first when they want stop's intent rather than start's.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TrackerForegroundService.class.getName(), intent.getComponent().getClassName());
        return intent.getAction();
    }

    @Test
    public void startStartsServiceAndGpsAndGetStateReturnsFixes() throws Exception {
        start(7, 600, 0);
        assertEquals("start", nextServiceAction());
        fix(42.6977, 23.3219, 1000);
        JSONObject state = awaitLocations(1);
        assertEquals(7, state.getLong("id"));
        // A 5 second tolerance allows the countdown to have ticked between start and the poll.
        assertEquals(600, state.getInt("secondsRemaining"), 5);
        JSONObject location = state.getJSONArray("locations").getJSONObject(0);
        assertEquals(42.6977, location.getDouble("latitude"), 1e-9);
        assertEquals(23.3219, location.getDouble("longitude"), 1e-9);
        assertEquals(1000, location.getLong("timestamp"));
    }

    @Test
    public void startRefusesMissingPermissionAndBadArguments() {
        // Only the background permission is revoked, and the error lists it right after the colon.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertError("Missing permissions:" + Manifest.permission.ACCESS_BACKGROUND_LOCATION, call("start", 1, 60, 1, 0, 0));
        // Permissions are granted again so that the remaining refusals come from argument checks:
        // one argument is reported as a missing timestamp, while two arguments or a non-numeric id
        // are reported as an unreadable id and secondsRemaining.
        shadowOf(app).grantPermissions(LOCATION);
        assertError("Timestamp is required.", call("start", 1));
        assertError("Could not get trackingId and secondsRemaining.", call("start", 1, 60));
        assertError("Could not get trackingId and secondsRemaining.", call("start", "x", 60, 1, 0, 0));
        // None of the refused starts queued a service intent or created a session.
        assertNull(shadowOf(app).getNextStartedService());
        assertError("Not tracking currently", call("getState"));
    }

    @Test
    public void sameIdKeepsSessionAndOtherIdDiscardsIt() throws Exception {
        start(1, 600, 0);
        fix(42.0, 23.0, 1000);
        awaitLocations(1);
        // Restarting with the same id keeps the fix and the running countdown, so secondsRemaining
        // stays near 600 instead of dropping to 300.
        start(1, 300, 0);
        assertEquals(1, state().getJSONArray("locations").length());
        assertTrue(state().getInt("secondsRemaining") > 300);
        // A different id replaces the session, giving the new id and an empty location list.
        start(2, 300, 0);
        JSONObject state = state();
        assertEquals(2, state.getLong("id"));
        assertEquals(0, state.getJSONArray("locations").length());
    }

    @Test
    public void recordingKeepsFixesInOrderSkipsCloseOnesAndDropsAfterStop() throws Exception {
        // With a minimum distance of 100, the 0.01 degree moves (about 1.1 km each) are kept and
        // the 11 m move is skipped, which leaves timestamps 1000, 2000 and 4000.
        start(1, 600, 100);
        fix(42.0, 23.0, 1000);
        fix(42.01, 23.0, 2000);
        fix(42.0101, 23.0, 3000); // about 11 m from the last kept fix
        fix(42.02, 23.0, 4000);
        JSONArray locations = awaitLocations(3).getJSONArray("locations");
        assertEquals(1000, locations.getJSONObject(0).getLong("timestamp"));
        assertEquals(2000, locations.getJSONObject(1).getLong("timestamp"));
        assertEquals(4000, locations.getJSONObject(2).getLong("timestamp"));
        call("stop");
        // After stop, a further fix gets 200 ms to arrive and must not be recorded, while the
        // three earlier fixes stay readable.
        fix(42.1, 23.0, 5000);
        Thread.sleep(200);
        assertEquals(3, state().getJSONArray("locations").length());
    }

    @Test
    public void timerCountsDownAndStopsTrackingAtZero() throws Exception {
        // With 2 seconds the countdown is watched at 1 and then at 0. At 0 the plugin ends
        // tracking itself, so a later stop is refused, yet getState still returns the id and the
        // fix.
        start(3, 2, 0);
        fix(42.0, 23.0, 1000);
        awaitLocations(1);
        await(s -> s.optInt("secondsRemaining") == 1);
        JSONObject state = await(s -> s.optInt("secondsRemaining") == 0);
        assertEquals(3, state.getLong("id"));
        assertEquals(1, state.getJSONArray("locations").length());
        assertError("Not tracking currently", call("stop"));
    }

    @Test
    public void stopSendsStopIntentOnce() {
        start(1, 600, 0);
        // Drops start's intent so that the next intent read is the one sent by stop.
        shadowOf(app).clearStartedServices();
        assertOk("Stopped tracking", call("stop"));
        assertEquals("stop", nextServiceAction());
        // A second stop is refused, so only one stop intent is ever sent.
        assertError("Not tracking currently", call("stop"));
    }

    @Test
    public void deleteLocationsAtOrBeforeIsInclusive() throws Exception {
        // Refused before any session exists.
        assertError("Not tracking currently", call("deleteLocationsAtOrBefore", 1));
        start(1, 600, 0);
        fix(42.0, 23.0, 1000);
        fix(42.1, 23.0, 2000);
        fix(42.2, 23.0, 3000);
        awaitLocations(3);
        // The cut is inclusive: timestamps 1000 and 2000 are removed and 3000 remains.
        assertOk("Locations before timestamp 2000 have been deleted.", call("deleteLocationsAtOrBefore", 2000));
        JSONArray locations = state().getJSONArray("locations");
        assertEquals(1, locations.length());
        assertEquals(3000, locations.getJSONObject(0).getLong("timestamp"));
        assertError("Timestamp is required.", call("deleteLocationsAtOrBefore"));
        assertError("Could not delete locations before timestamp.", call("deleteLocationsAtOrBefore", "x"));
    }

    @Test
    public void getStateAndDeleteWhileFixesArrive() throws Exception {
        start(1, 600, 0);
        // Feeds 2000 fixes with timestamps 1 to 2000, each 0.001 degree further north, from a
        // separate thread while the main thread keeps reading and deleting. This checks that
        // concurrent access neither fails nor loses fixes.
        Thread gps = new Thread(() -> {
            for (int i = 1; i <= 2000; i++) {
                fix(i * 0.001, 23.0, i);
            }
        });
        gps.start();
        while (gps.isAlive()) {
            call("getState");
            assertOk("Locations before timestamp 5 have been deleted.", call("deleteLocationsAtOrBefore", 5));
        }
        await(s -> s.optJSONArray("locations").length() >= 1995); // fixes 1 to 5 arrived
        // Fixes 1 to 5 may have been recorded after the loop's last delete, so one more delete
        // clears them. That leaves exactly 1995 fixes, which is 2000 minus timestamps 1 to 5.
        call("deleteLocationsAtOrBefore", 5);
        awaitLocations(1995);
    }

    @Test
    public void clearStopsAndForgetsTheSession() {
        start(1, 600, 0);
        shadowOf(app).clearStartedServices();
        // Unlike stop, clear both sends the stop intent and discards the session, so getState and
        // stop are refused afterwards.
        assertOk("Tracker state successfully reset.", call("clear"));
        assertEquals("stop", nextServiceAction());
        assertError("Not tracking currently", call("getState"));
        assertError("Not tracking currently", call("stop"));
    }

    @Test
    public void unknownActionIsRefused() {
        assertError("Invalid function fly", call("fly"));
        // An unknown action gets an error naming it, and execute also returns false.
        assertFalse(returned);
    }

    @Test
    public void activityEndStopsTrackingAndKeepsState() throws Exception {
        start(5, 600, 0);
        fix(42.0, 23.0, 1000);
        awaitLocations(1);
        shadowOf(app).clearStartedServices();
        // Ending the activity sends the service a stop intent and ends tracking, yet the session's
        // id and fix remain readable.
        controller.pause().stop().destroy();
        assertEquals("stop", nextServiceAction());
        assertError("Not tracking currently", call("stop"));
        assertEquals(5, state().getLong("id"));
        assertEquals(1, state().getJSONArray("locations").length());
    }

    @Test
    public void serviceShowsOngoingNotificationOnStartAndRemovesItOnStop() {
        start(1, 600, 0);
        // The service is built from the start intent that execute queued, then started so that it
        // posts its foreground notification.
        ServiceController<TrackerForegroundService> service =
                Robolectric.buildService(TrackerForegroundService.class, shadowOf(app).getNextStartedService());
        ShadowService shadow = shadowOf(service.create().startCommand(0, 1).get());
        Notification notification = shadow.getLastForegroundNotification();
        // The exact notification id, channel, title and text are pinned, so changing any of them
        // in the service fails here.
        assertEquals(196813502, shadow.getLastForegroundNotificationId());
        assertEquals("foreground.service.channel", notification.getChannelId());
        assertEquals("еРег Автошкола", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Практически час", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        call("stop");
        // Stop's intent is delivered to the same service instance, which must leave foreground,
        // remove its notification and stop itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void serviceStopsOnRestartWithNoIntentAndOnIntentWithNoAction() {
        // A null intent, which Android passes when it restarts a service without redelivering an
        // intent, and an intent without an action must both make the service stop.
        for (Intent intent : new Intent[] {null, new Intent(app, TrackerForegroundService.class)}) {
            TrackerForegroundService service = Robolectric.buildService(TrackerForegroundService.class).create().get();
            service.onStartCommand(intent, 0, 1);
            assertTrue(shadowOf(service).isForegroundStopped());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
