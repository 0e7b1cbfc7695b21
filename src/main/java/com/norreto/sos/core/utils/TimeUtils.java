/*
 * Turns Unix timestamps in seconds into Date objects by scaling to milliseconds; blank strings
 * give null.
 */
package com.norreto.sos.core.utils;

import java.util.Date;

public class TimeUtils {

	public static Date getDateFromTimestamp(String timestamp) {
		return CoreUtils.empty(timestamp)?null:getDateFromTimestamp(Long.parseLong(timestamp));
	}

	public static Date getDateFromTimestamp(Long timestamp) {
		return new Date(timestamp *1000L);
	}
}
