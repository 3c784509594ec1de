package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

/**
 * The short form of a user that a share names as its creator.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NewUser {

    @JsonProperty("user_id")
    public String userId = null;

    @JsonProperty("user_name")
    public String userName = null;

    @JsonProperty("display_name")
    public String displayName = null;

	@Override
	public String toString() {
		return StringUtils.objectToString(this);
	}
}
