/*
 * Identifiers of the localized strings used by the SDK's UI.
 */
package com.solvefen.lib.propeller;

public enum LocalizedStringEnum {
	LSE_Connect_Social,
	LSE_Close,
	LSE_Yes,
	LSE_No,
	LSE_Network_Error,
	LSE_Timeout
}
