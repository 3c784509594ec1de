/*
 * Jackson-mapped record of one file version: version number, size, and upload and modification
 * times with their string forms and actors. It carries no NON_NULL annotation, so unlike Meta and
 * Usage its null fields follow the mapper's default inclusion when serialized; toString delegates
 * to StringUtils.objectToString.
 */
package com.mirorio.meepo.android.zf.metaservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

/**
 * The revision of a file.
 */
public class Revision {
	
    @JsonProperty("version")
    public Long version = null;

    @JsonProperty("size")
    public Long size = null;
    
    @JsonProperty("size_str")
    public String sizeStr = null;
    
    @JsonProperty("uploaded")
    public Long uploaded = null;
    
    @JsonProperty("uploaded_str")
    public String uploadedStr = null;
    
    @JsonProperty("uploaded_by")
    public String uploadedBy = null;
    
    @JsonProperty("modified")
    public Long modified = null;
    
    @JsonProperty("modified_str")
    public String modifiedStr = null;
    
    @JsonProperty("modified_by")
    public String modifiedBy = null;

    @Override 
    public String  toString(){
    	return StringUtils.objectToString(this);
    }
}
