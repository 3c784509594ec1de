/*
 * JSON model of a server site entry, with web and API addresses, an id and display names.
 */
package com.mirorio.meepo.android.zf.net;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MeePoSite {
    @JsonProperty("web")
    public String web=null;

    @JsonProperty("api")
    public String api=null;

    @JsonProperty("site_id")
    public String siteId=null;

    @JsonProperty("full_name")
    public String fullName = null;

    @JsonProperty("short_name")
    public String shortName = null;
    
    @JsonProperty("api_content")
    public String api_content;
    
    public MeePoSite() {
    }
    
    /**
     * Creates a placeholder whose only set field is the full name.
     */
    public MeePoSite(String hintName) {
    	fullName = hintName;
	}

	/**
	 * Returns fullName, which is null after the no-argument constructor until Jackson or a caller
	 * sets it.
	 */
	@Override
    public String toString() {
        return fullName;
    }
}
