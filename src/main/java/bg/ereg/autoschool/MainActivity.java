/*
 * Boots the Cordova host. The loadUrl call must follow super.onCreate, because the base setup
 * reads the configuration that sets launchUrl.
 */
package bg.ereg.autoschool;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml, registers its plugins and loads launchUrl.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
