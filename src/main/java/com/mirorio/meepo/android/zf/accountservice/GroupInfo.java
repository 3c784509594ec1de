/*
 * Group details with usage and member list. @JsonUnwrapped puts the Group's fields at the top
 * level of the same JSON object rather than nesting them under a key.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.mirorio.meepo.android.zf.metaservice.Usage;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupInfo {
	
    @JsonUnwrapped
    public Group group = null;

    @JsonProperty("usage")
    public Usage usage = null;

    @JsonProperty("users")
    public UserList users = null;

}
