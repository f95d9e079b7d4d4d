/*
 * Plain stand-in for Unity's player (the host engine): it prints each message the plugin sends to
 * the game and keeps them in order, so a run can read what the game would have received.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    private static final List<String[]> sMessages = new ArrayList<String[]>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        sMessages.add(new String[] { gameObject, method, message });
    }

    /** The messages sent so far, each as {gameObject, method, message}. */
    public static synchronized List<String[]> messages() {
        return new ArrayList<String[]>(sMessages);
    }
}
