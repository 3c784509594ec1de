/*
 * JSON model of a group: id, name, description, tags, numeric type and status with their text
 * forms, creation time and a Relation. Null fields are omitted on output.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Group {
	
	@JsonProperty("group_id")
	public String groupId = null;

	@JsonProperty("group_name")
	public String groupName = null;

    @JsonProperty("description")
    public String description = null;

    @JsonProperty("tags")
    public String[] tags = null;

    @JsonProperty("type")
    public Integer type = null;

    @JsonProperty("type_str")
    public String typeStr = null;

    @JsonProperty("status")
    public Integer status = null;

    @JsonProperty("status_str")
    public String statusStr = null;

    @JsonProperty("established")
    public Long established = null;

    @JsonProperty("established_str")
    public String establishedStr = null;

    /**
     * A primitive boolean is never null, so NON_NULL never drops it and false is written when it
     * is unset.
     */
    @JsonProperty("visible_to_search")
    public boolean visibleToSearch = false;

    @JsonProperty("relation")
    public Relation relation = null;

	/**
	 * Allowed values of the type field, spaced in steps of ten from RESERVED 0 to PUBLIC 40.
	 */
	public static class Type {
		public final static int RESERVED = 0;
		public final static int PRIVATE = 10;
		public final static int SEARCHABLE = 20;
		public final static int RESTRICTED = 30;
		public final static int PUBLIC = 40;
	}
	/**
	 * Allowed values of the status field.
	 */
	public static class Status {
		public final static int NORMAL = 0;
		public final static int BLOCKED = 90;
	}

	@Override
	public String toString() {
		return StringUtils.objectToString(this);
	}
}
