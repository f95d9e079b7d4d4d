/*
 * Names the three orientations, each printing as its own lower-case text.
 */
package com.solvefen.lib.fuelsdk;

public enum fuelorientationtype {
	landscape("landscape"), portrait("portrait"), auto("auto");

	private final String	text;

	private fuelorientationtype(final String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * A linear, case-sensitive match on that text, so "Landscape" or null yields null.
	 */
	public static fuelorientationtype findByValue(String value) {
		for (fuelorientationtype type : fuelorientationtype.values()) {
			if (type.toString().equals(value)) {
				return type;
			}
		}

		return null;
	}

}
