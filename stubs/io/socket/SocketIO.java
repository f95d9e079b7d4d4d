/*
 * Stand-in for the old socket.io client API (SocketIO) that FuelTransactionAPI calls. It hands on
 * to the served io.socket:socket.io-client: the URL's path is the namespace, the query string goes
 * with the handshake, and connect, disconnect, errors and named events reach the IOCallback on
 * the client's event thread.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

import java.net.URL;

public class SocketIO {

    private static long sDefaultHeartbeatTimeout = 20000;

    private String mQueryString;
    private Socket mSocket;

    public SocketIO() {
    }

    public static void setDefaultHeartbeatTimeout(long timeout) {
        sDefaultHeartbeatTimeout = timeout;
    }

    public void setQueryString(String queryString) {
        mQueryString = queryString;
    }

    public void connect(URL url, final IOCallback callback) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.query = mQueryString;
        // The heartbeat timeout becomes only the connect timeout here; the old client used it to
        // drop a connection whose heartbeats stopped.
        options.timeout = sDefaultHeartbeatTimeout;
        mSocket = IO.socket(url.toURI(), options);
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object error = args.length > 0 ? args[0] : null;
                callback.onError(new SocketIOException("Connection error: " + error, error instanceof Throwable ? (Throwable) error : null));
            }
        });
        mSocket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String event = (String) args[0];
                Object[] data = new Object[args.length - 1];
                System.arraycopy(args, 1, data, 0, data.length);
                if (event.equals("message") && data.length > 0 && data[0] instanceof JSONObject) {
                    // The acknowledgement is always null here, even when the server asks for one;
                    // the old client handed one for such messages.
                    callback.onMessage((JSONObject) data[0], null);
                } else if (event.equals("message") && data.length > 0) {
                    callback.onMessage(String.valueOf(data[0]), null);
                } else {
                    callback.on(event, null, data);
                }
            }
        });
        mSocket.connect();
    }

    public void emit(String event, Object... args) {
        mSocket.emit(event, args);
    }

    public void disconnect() {
        if (mSocket != null) mSocket.disconnect();
    }
}
