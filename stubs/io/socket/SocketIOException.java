/*
 * Stand-in for the old socket.io client API (SocketIOException); see IOCallback.
 */
package io.socket;

public class SocketIOException extends Exception {

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
