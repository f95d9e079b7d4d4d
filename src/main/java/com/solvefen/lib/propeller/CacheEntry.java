package com.solvefen.lib.propeller;

import java.io.Serializable;

/**
 * One resource kept by FuelCacheManager; the cache map is written with ObjectOutputStream.
 */
class CacheEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	String url;
	String fileName;
	String mimeType;
	String encoding;
	long maxAgeMillis;
	String filePath;

	CacheEntry(String url, String fileName, String mimeType, String encoding, long maxAgeMillis, String filePath) {
		this.url = url;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.encoding = encoding;
		this.maxAgeMillis = maxAgeMillis;
		this.filePath = filePath;
	}
}
