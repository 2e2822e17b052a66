/*
 * Starts the app's Cordova activity under Robolectric, takes the native bridge object from its web
 * view, and calls the socket plug-in as the page's script would, against a local server socket.
 * Each call must carry the bridge secret obtained in setup. Immediate replies come back from exec;
 * later ones are polled from the message queue. Tests cover connect, write, receiving, errors,
 * socket id counting, disconnect and lost connections.
 */
package com.bralelix.plugin.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import bralelix.configuration.app.MainActivity;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.cordova.ExposedJsApi;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Drives the plug-in through the running app's Cordova bridge, as cordova.js does from the page. */
@RunWith(RobolectricTestRunner.class)
public class BralelixSocketTcpTest {
    /**
     * Fresh per test on port 0 so the system picks a free port; closed after each test.
     */
    private ServerSocket peer;
    private ExposedJsApi bridge;
    private int secret;

    @Before
    public void startApp() throws Exception {
        peer = new ServerSocket(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(100));
        bridge = (ExposedJsApi) webView.getJavascriptInterface("_cordovaNative");
        JsPromptResult init = new JsPromptResult(result -> { });
        // The init prompt is answered with the bridge secret, which exec and retrieveJsMessages
        // reject calls without.
        webView.getWebChromeClient().onJsPrompt(null, "file:///android_asset/www/index.html", "", "gap_init:0", init);
        secret = Integer.parseInt(init.getStringResult());
    }

    @After
    public void closePeer() throws Exception {
        peer.close();
    }

    private String exec(String action, String args) throws Exception {
        // The action name is also passed as the callback id, so replies and later messages can be
        // matched by action name.
        return bridge.exec(secret, "BralelixSocketTcp", action, action, args);
    }

    private String connect() throws Exception {
        return exec("connect", "[\"127.0.0.1\"," + peer.getLocalPort() + "]");
    }

    /** Results that arrive later, from the reader thread, within a bound. */
    private String later(String expected) throws Exception {
        StringBuilder seen = new StringBuilder();
        // Gives up after 50 tries; each empty poll sleeps 20 ms, so an idle wait lasts about one
        // second and returns everything seen, or an empty string if nothing arrived.
        for (int i = 0; i < 50 && seen.indexOf(expected) < 0; i++) {
            String messages = bridge.retrieveJsMessages(secret, false);
            if (messages != null) {
                seen.append(messages);
            } else {
                Thread.sleep(20);
            }
        }
        return seen.toString();
    }

    @Test
    public void startedAppConnectsWritesAndReceives() throws Exception {
        assertNull(exec("onData", "[]"));
        // The reply carries socket id 1, which the following calls pass as their first argument.
        assertTrue(connect().endsWith("S11 connect n1"));
        Socket remote = peer.accept();

        assertTrue(exec("write", "[1,\"aGVsbG8=\"]").contains("S01 write"));
        InputStream in = remote.getInputStream();
        byte[] received = new byte[5];
        assertEquals(5, in.readNBytes(received, 0, 5));
        assertEquals("hello", new String(received, "UTF-8"));

        remote.getOutputStream().write("world".getBytes("UTF-8"));
        // The incoming bytes arrive later through the queue, not as a reply to any call.
        assertTrue(later("S11 onData Ad29ybGQ=").contains("S11 onData Ad29ybGQ="));
        remote.close();
    }

    @Test
    public void answersErrorsAndCountsSocketIds() throws Exception {
        assertTrue(exec("write", "[1,\"aGk=\"]").contains("F09 write s"));
        // An unknown action fails at once with its error text.
        assertTrue(exec("listen", "[]").endsWith("F07 listen sInvalid action"));

        assertTrue(connect().endsWith("n1"));
        Socket first = peer.accept();
        // A second connect gets the next id, 2.
        assertTrue(connect().endsWith("n2"));
        first.close();
        // The test expects no message on the connect callback within the bound after the first
        // peer closes.
        assertEquals("", later("connect"));
        peer.close();
        // With the server closed, connecting fails in the immediate reply.
        assertTrue(connect().contains("F09 connect s"));
    }

    @Test
    public void reportsConnectedUntilDisconnectWithoutLoss() throws Exception {
        assertTrue(exec("isConnected", "[1]").endsWith("F09 isConnected snot connected"));
        connect();
        Socket remote = peer.accept();
        assertTrue(exec("isConnected", "[1]").contains("S01 isConnected"));

        assertTrue(exec("disconnect", "[1]").contains("S01 disconnect"));
        assertTrue(exec("isConnected", "[1]").endsWith("F09 isConnected snot connected"));
        // End of stream shows the plug-in closed its side.
        assertEquals(-1, remote.getInputStream().read());
        remote.close();
        // A requested disconnect must not also be reported as a lost connection.
        assertEquals("", later("connect"));
    }

    @Test
    public void reportsLostConnectionOnce() throws Exception {
        connect();
        peer.accept().close();
        String lost = later("connect");
        assertTrue(lost.endsWith("F09 connect sConnection closed"));
        assertTrue(exec("isConnected", "[1]").endsWith("F09 isConnected snot connected"));
        // The loss is reported a single time; a second poll finds nothing.
        assertEquals("", later("connect"));
    }
}
