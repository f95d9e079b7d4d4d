package com.drateno.b.e;

import com.drateno.b.e_2;

/**
 * Listener of one download: its start, its progress and its end (code 0 is success).
 */
public abstract class a {

    public abstract void onStart(int startPos, boolean isNewTask, long totalLen, e_2 info, long remainLength);

    public abstract void onProgress(int id, int progress, long completed, long total);

    public abstract void onFinish(int code, String path);
}
