/*
 * Combines a User with usage, a GroupList and a Device in one JSON object. @JsonUnwrapped writes
 * the User's fields at the top level rather than under a key.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.mirorio.meepo.android.zf.metaservice.Usage;
import com.mirorio.meepo.android.zf.net.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserInfo {

    @JsonUnwrapped
    public User user = null;
    
    @JsonProperty("usage")
    public Usage usage = null;

    @JsonProperty("groups")
    public GroupList groups = null;

    @JsonProperty("device")
    public Device device = null;

	@Override
	public String toString() {
		return StringUtils.objectToString(this);
	}
}
