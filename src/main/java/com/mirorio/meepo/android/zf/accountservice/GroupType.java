/*
 * Pairs a numeric group type with its label; toString returns only the label, which is null if
 * typeStr was never set.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupType {
	
    @JsonProperty("type")
    public Integer type = null;

    @JsonProperty("type_str")
    public String typeStr = null;
    
    @Override
    public String toString(){
    	return typeStr;
    }

}
