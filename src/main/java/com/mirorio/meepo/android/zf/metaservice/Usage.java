/*
 * Jackson-mapped storage figures: used amount and quota, each as a Long plus a separate string
 * form; with NON_NULL, unset fields are left out when serialized.
 */
package com.mirorio.meepo.android.zf.metaservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

/**
 * The storage usage data.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Usage {
	
    @JsonProperty("used")
    public Long used = null;
    
    @JsonProperty("used_str")
    public String usedStr = null;
    
    @JsonProperty("quota")
    public Long quota = null;
    
    @JsonProperty("quota_str")
    public String quotaStr = null;

    @Override 
    public String  toString(){
    	return StringUtils.objectToString(this);
    }
}
