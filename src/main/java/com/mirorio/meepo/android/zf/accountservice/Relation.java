/*
 * Describes a position in a group with its label, a remark, and a creation time as both a number
 * and text. Unlike most models here it has no NON_NULL rule.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

public class Relation {

    @JsonProperty("position")
    public Integer position = null;

    @JsonProperty("position_str")
    public String positionStr = null;

    @JsonProperty("remark")
    public String remark = null;

    @JsonProperty("created")
    public Long created = null;

    @JsonProperty("created_str")
    public String createdStr = null;

    
	/**
	 * Shares its simple name with the top-level Position class in this package; inside Relation,
	 * Position means this nested class.
	 */
	public static class Position {
		public final static int OWNER = 0;
		public final static int ADMINISTRATOR = 10;
		public final static int MEMBER = 20;
		public final static int BLOCKED = 90;
	}

	@Override
	public String toString() {
		return StringUtils.objectToString(this);
	}
}
