/*
 * Maps notification kinds to int values and back; findByValue returns null for an unlisted value
 * such as 4.
 */
package com.solvefen.lib.fuelsdk;

import android.util.SparseArray;

public enum fuelnotificationtype {
	/**
	 * The value 3 of all is the bitwise OR of push's 1 and local's 2.
	 */
	none(0), all(3), push(1), local(2);

	private static SparseArray<fuelnotificationtype>	mValueEnumMap	= new SparseArray<fuelnotificationtype>();

	// reverse lookup map by value
	static {
		for (fuelnotificationtype type : fuelnotificationtype.values()) {
			mValueEnumMap.put(type.value(), type);
		}
	}

	private int	mValue;

	fuelnotificationtype(int value) {
		mValue = value;
	}

	public int value() {
		return mValue;
	}

	public static fuelnotificationtype findByValue(int value) {
		return mValueEnumMap.get(value);
	}
}
