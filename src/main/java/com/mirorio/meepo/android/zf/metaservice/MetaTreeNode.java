/*
 * Pairs a path with the Meta entries under "contents"; lacking NON_NULL, its null fields follow
 * the mapper's default inclusion.
 */
package com.mirorio.meepo.android.zf.metaservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

import java.util.List;

/**
 * The meta tree node.
 */
public class MetaTreeNode {
	
    @JsonProperty("path")
    public String path = null;

    @JsonProperty("contents")
    public List<Meta> metaList = null;

    @Override 
    public  String toString(){
    	return StringUtils.objectToString(this);
    }
}
