/*
 * A Jackson-mapped page of groups with an offset, a count and the list itself. Because of
 * NON_NULL, the two ints are always written, while the groups list is left out when it is null.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupList {

    @JsonProperty("offset")
    public int offset = 0;

    /**
     * The number of groups in groupList.
     */
    @JsonProperty("count")
    public int count = 0;

    /**
     * Null until it is set; LocalLoginSession.addGroup creates it on demand and keeps count equal
     * to its size.
     */
    @JsonProperty("groups")
    public List<Group> groupList = null;

	@Override
	public String toString() {
		return StringUtils.objectToString(this);
	}
}
