/*
 * Launches MainActivity under Robolectric and checks that the plugin registered as "Tracker" in
 * the running Cordova host is an instance of the real Tracker class.
 */
package bg.ereg.autoschool;

import static org.junit.Assert.assertTrue;

import bg.motor.plugin.tracker.Tracker;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startResolvesTrackerFromConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If the lookup yields null, the print on the next line fails with a NullPointerException
        // before the assertion is reached.
        CordovaPlugin plugin = ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin("Tracker");
        System.out.println("Tracker resolved from config.xml: " + plugin.getClass().getName());
        assertTrue(plugin instanceof Tracker);
    }
}
