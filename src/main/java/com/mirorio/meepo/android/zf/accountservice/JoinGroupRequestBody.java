/*
 * Body of a join-group request, written as a single remark field.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JoinGroupRequestBody {
	
    @JsonProperty("remark")
    public String remark = null;

}
