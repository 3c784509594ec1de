/*
 * A Jackson-mapped page of users, shaped like GroupList: the two ints are always written, and the
 * users list is omitted while it is null.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserList {

    @JsonProperty("offset")
    public int offset = 0;

    @JsonProperty("count")
    public int count = 0;

    @JsonProperty("users")
    public List<User> userList = null;

	@Override
	public String toString() {
		return StringUtils.objectToString(this);
	}
}
