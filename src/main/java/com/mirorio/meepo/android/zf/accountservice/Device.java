/*
 * Jackson model of a device with snake_case JSON names. Null fields are left out when serialised,
 * and toString prints the object through StringUtils.objectToString.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Device {

    @JsonProperty("device_id")
    public String deviceId = null;
    
    @JsonProperty("device_name")
    public String deviceName = null;
    
    @JsonProperty("token")
    public String token = null;
    
    @JsonProperty("linked")
    public Long linked = null;
    
    @JsonProperty("linked_str")
    public String linkedStr = null;

	@Override
	public String toString() {
		return StringUtils.objectToString(this);
	}
}
