package com.drateno.b;

/**
 * A download task, as its listener is told of it.
 */
public class e_2 {
}
