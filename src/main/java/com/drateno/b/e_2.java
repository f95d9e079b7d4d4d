package com.drateno.b;

/**
 * A download task: what is fetched and where it goes.
 */
public class e_2 {

    public final String url;
    public final String path;

    public e_2(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
