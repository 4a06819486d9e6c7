/*
 * Maps a Market reply number to a code in declaration order, from 0 RESULT_OK to 6 RESULT_ERROR;
 * any number outside 0 to 6 also gives RESULT_ERROR.
 */
package com.fenvalia.engine;

public enum ResponseCode {
	RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

	public static ResponseCode fromValue(int index) {
		ResponseCode[] values = values();
		if (index < 0 || index >= values.length) {
			return RESULT_ERROR;
		}
		return values[index];
	}
}
