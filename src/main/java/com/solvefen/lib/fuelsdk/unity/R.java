package com.solvefen.lib.fuelsdk.unity;

public final class R {

    private R() {}
}
