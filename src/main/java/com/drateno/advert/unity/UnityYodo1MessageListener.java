/*
 * Receives the ads bridge's messages for Unity as object name, call name and message text.
 */
package com.drateno.advert.unity;

public interface UnityYodo1MessageListener {

	void unitySendMessage(String objectName, String callName, String sendMsg);
}
