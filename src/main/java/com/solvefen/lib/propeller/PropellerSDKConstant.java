package com.solvefen.lib.propeller;

final class PropellerSDKConstant {

	/**
	 * The debug features of a release build: none.
	 */
	static final PropellerSDKDebug DEBUG = new PropellerSDKDebug(PropellerSDKDebug.Mode.NONE);

	/**
	 * URL parts of the server APIs, whose responses the web view must never serve from its cache.
	 */
	static final String[] NOT_CACHED_ARRAY = { "/api/", "/track", "/socket.io/" };

	private PropellerSDKConstant() {
	}
}
