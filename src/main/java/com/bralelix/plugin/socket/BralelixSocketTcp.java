/*
 * Bridges one TCP client socket to Cordova JavaScript calls. execute routes each action string to
 * connect, disconnect, write or isConnected, or stores a kept-open callback for incoming data.
 * connect opens the socket and starts a thread running the inner reader, which sends each received
 * chunk through onData to that callback and, on an unexpected end, sends the message through
 * onConnectionLost to the connect callback's error. Only one socket, stream and reader are held at
 * a time, and they are shared between the plugin's calling thread and the reader thread.
 */
package com.bralelix.plugin.socket;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class BralelixSocketTcp extends CordovaPlugin {
    private static final String LOG_TAG = "BralelixSocketTcp";

    /**
     * Returned to JavaScript by each successful connect and then incremented, so the first connect
     * yields 1 and the next 2.
     */
    private int socketId = 1;

    private Socket socket;
    private OutputStream outputStream;
    private InputStreamReader reader;
    /**
     * Set by the onData action; a later onData action replaces it.
     */
    private CallbackContext onDataCallbackContext;
    /**
     * Kept open after a successful connect so that a later loss can still be delivered to it as an
     * error.
     */
    private CallbackContext connectCallbackContext;

    public BralelixSocketTcp() {
        Log.e(LOG_TAG, "### Plugin constructed");
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Returning false makes Cordova report the action as invalid.
        boolean result = true;

        if ("connect".equals(action)) {
            this.connect(args, callbackContext);
        } else if ("disconnect".equals(action)) {
            this.disconnect(args, callbackContext);
        } else if ("write".equals(action)) {
            this.write(args, callbackContext);
        } else if ("isConnected".equals(action)) {
            this.isConnected(args, callbackContext);
        } else if ("onData".equals(action)) {
            this.onDataCallbackContext = callbackContext;

            // NO_RESULT with keepCallback leaves the JavaScript callback open without calling it,
            // so each later chunk can reuse it.
            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
        } else {
            result = false;
        }

        return result;
    }

    //region bralelix socket
    public void onData(byte[] rawdata) {
        // Called on the reader thread; chunks read before the onData action registers a callback
        // are discarded.
        if (this.onDataCallbackContext != null) {
            Log.e(LOG_TAG, "Data received. Data length: " + rawdata.length);

            // A byte array result reaches JavaScript as an ArrayBuffer.
            PluginResult pr = new PluginResult(PluginResult.Status.OK, rawdata);
            pr.setKeepCallback(true);
            this.onDataCallbackContext.sendPluginResult(pr);
        }
    }

    public void onConnectionLost(String error) {
        // The error is sent at most once per connect, because the context is cleared right after.
        if (this.connectCallbackContext != null) {
            this.connectCallbackContext.error(error);
            this.connectCallbackContext = null;
        }
    }

    private void connect(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        String address = args.getString(0);
        int port = args.getInt(1);

        Log.e(LOG_TAG, "Connecting to: " + address + ":" + port);

        try {
            // Name resolution can fail here, and that failure goes to the catch below as an error
            // result.
            InetAddress serverAddr = InetAddress.getByName(address);

            // Only one socket is held, so a second connect closes the previous socket and its
            // reader first; the old reader then reports no loss to the new connect callback.
            if (this.reader != null) {
                this.reader.interrupt();
                this.reader = null;
            }
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            // Blocks until the connection is made or fails, on the thread that called execute.
            this.socket = new Socket(serverAddr, port);
            this.outputStream = this.socket.getOutputStream();

            this.reader = new InputStreamReader(this, this.socket);
            Thread readThread = new Thread(this.reader);
            readThread.start();

            this.connectCallbackContext = callbackContext;

            // Post-increment sends the current id and leaves the next value for the following
            // connect.
            PluginResult pr = new PluginResult(PluginResult.Status.OK, socketId++);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void disconnect(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // The id is read but not used; a missing or non-numeric first argument still throws
        // JSONException out of execute.
        args.getInt(0);
        Log.e(LOG_TAG, "Disconnecting...");

        try {
            if (this.reader != null) {
                this.reader.interrupt();
                this.reader = null;
            }

            if (this.outputStream != null) {
                this.outputStream.flush();
                this.outputStream.close();
            }

            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void write(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        args.getInt(0);
        // Cordova passes the ArrayBuffer encoded, and this call decodes it into bytes.
        byte[] messageBuffer = args.getArrayBuffer(1);

        Log.e(LOG_TAG, "Writing data. Data length: " + messageBuffer.length);

        try {
            // If connect never succeeded, outputStream is null, and the resulting exception is
            // caught and sent as an error.
            this.outputStream.write(messageBuffer);
            this.outputStream.flush();
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void isConnected(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        args.getInt(0);

        // isClosed is checked as well, because isConnected stays true after a socket that once
        // connected is closed.
        if (this.socket != null && this.socket.isConnected() && !this.socket.isClosed()) {
            callbackContext.success();
        } else {
            callbackContext.error("not connected");
        }
    }
    //endregion

    private class InputStreamReader implements Runnable {

        /**
         * Volatile because interrupt writes it on the plugin's thread while run reads it on the
         * reader thread.
         */
        private volatile boolean interrupted = false;
        private BralelixSocketTcp plugin;
        private Socket serverConnection;
        private InputStream inputStream;

        public InputStreamReader(BralelixSocketTcp bralelixSocket, Socket socket) throws IOException {
            this.plugin = bralelixSocket;
            this.serverConnection = socket;
            this.inputStream = this.serverConnection.getInputStream();
        }

        public void run() {
            try {
                // Each chunk holds at most 1024 bytes, so a 2500-byte message reaches JavaScript
                // as several chunks, for example 1024, 1024 and 452.
                byte[] buffer = new byte[1024];
                while (true) {
                    // Blocks until data arrives; closing the stream from interrupt makes this call
                    // throw and ends the loop.
                    int count = this.inputStream.read(buffer);
                    if (count < 0) {
                        // end of stream: the remote side closed the connection
                        throw new IOException("Connection closed");
                    }
                    if (count > 0) {
                        // Only the bytes actually read are copied, because the shared 1024-byte
                        // buffer is overwritten by the next read.
                        byte[] rawdata = Arrays.copyOf(buffer, count);
                        this.plugin.onData(rawdata);
                    }
                }
            } catch (Exception e) {
                String message = e.getMessage();
                Log.e(LOG_TAG, "Read thread end: " + message);
                // interrupted is set only by disconnect or a later connect, so a read failure after
                // either is not reported as a lost connection; any other failure, including end of
                // stream, closes the socket, so isConnected fails, and goes to onConnectionLost.
                if (!this.interrupted) {
                    try {
                        this.serverConnection.close();
                    } catch (IOException ignored) {
                        // the loss below is reported all the same
                    }
                    this.plugin.onConnectionLost(message);
                }
            }
        }

        public synchronized void interrupt() throws IOException {
            // The flag is set before the stream is closed, so the read failure that the close
            // causes already sees it and is not reported as a loss.
            this.interrupted = true;
            this.inputStream.close();
            this.inputStream = null;
        }
    }
}
