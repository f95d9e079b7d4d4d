/*
 * Stand-in for the old socket.io client API (IOAcknowledge); see IOCallback.
 */
package io.socket;

public interface IOAcknowledge {

    void ack(Object... args);
}
