package bralelix.configuration.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: it reads config.xml, which is what sets launchUrl.
        super.onCreate(savedInstanceState);

        // Builds the web view, the plug-in manager (from res/xml/config.xml) and the JS bridge.
        loadUrl(launchUrl);
    }
}
