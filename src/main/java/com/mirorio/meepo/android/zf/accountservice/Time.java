/*
 * Pairs a numeric time with its text form for JSON, printed through StringUtils.objectToString.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

public class Time {
	@JsonProperty("time_str")
	public String timeStr = null;
	
	@JsonProperty("time")
	public Long time = null;
	
	@Override
	public String toString() {
		return StringUtils.objectToString(this);
	}
}
