/*
 * Viewed lessons keyed by integer id; each entry holds a count and first and last long values.
 */
package com.norreto.sos.core.webservices;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ViewedLessonsResponse extends HashMap<Integer, ViewedLessonsResponse.ViewedLesson> {

	static public class ViewedLesson {

		@SerializedName("count")
		public int count;
		@SerializedName("first")
		public long first;
		@SerializedName("last")
		public long last;
	}
}
