/*
 * Stand-in for the old socket.io client API (IOCallback) that FuelTransactionAPI was written
 * against; it is not served. SocketIO hands the connection on to io.socket:socket.io-client.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {

    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
