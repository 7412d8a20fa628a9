/*
 * Lifecycle states of an on-air event. Each constant uses the same string as its Gson
 * SerializedName and as its toString result, so parsed JSON and printed values match.
 */
package com.pellevik.android.onair;

import com.google.gson.annotations.SerializedName;

public enum OnAirEventStatus {

	@SerializedName("notStarted")
	NOT_STARTED {
		@Override
		public String toString() {
			return "notStarted";
		}
	},

	@SerializedName("preshow")
	PRESHOW {
		@Override
		public String toString() {
			return "preshow";
		}
	},

	@SerializedName("live")
	LIVE {
		@Override
		public String toString() {
			return "live";
		}
	},

	@SerializedName("closed")
	CLOSED {
		@Override
		public String toString() {
			return "closed";
		}
	}

}
