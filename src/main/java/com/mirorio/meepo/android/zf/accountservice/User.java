/*
 * JSON model of an account: id, user and display names, email, role with its label, registration
 * time, groups_can_own count and a Relation. Null fields are omitted when serialised.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class User {

    @JsonProperty("user_id")
    public String userId = null;
    
    @JsonProperty("user_name")
    public String userName = null;
    
    @JsonProperty("display_name")
    public String displayName = null;
    
    @JsonProperty("email")
    public String email = null;
    
    @JsonProperty("role")
    public Integer role = null;
    
    @JsonProperty("role_str")
    public String roleStr = null;
    
    @JsonProperty("registered")
    public Long registered = null;
    
    @JsonProperty("registered_str")
    public String registeredStr = null;
    
    @JsonProperty("groups_can_own")
    public Integer groupsCanOwn = null;
    
    @JsonProperty("relation")
    public Relation relation = null;
    
    
	/**
	 * Values mirror Relation.Position except that 0 is SUPERVISOR rather than OWNER.
	 */
	public static class Role {
		public final static int SUPERVISOR = 0;
		public final static int ADMINISTRATOR = 10;
		public final static int USER = 20;
		public final static int BLOCKED = 90;
	}
	
	@Override
	public String toString() {
		return StringUtils.objectToString(this);
	}
}
