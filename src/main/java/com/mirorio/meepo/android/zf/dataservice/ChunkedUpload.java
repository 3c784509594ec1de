/*
 * Jackson binding for chunked-upload JSON that maps snake_case keys such as upload_id and
 * offset_str onto public fields, with toString delegating to StringUtils.objectToString.
 */
package com.mirorio.meepo.android.zf.dataservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

/**
 * Null fields are left out when serializing, so an instance with only uploadId set writes just
 * upload_id.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChunkedUpload {
    @JsonProperty("upload_id") public String uploadId = null;
    @JsonProperty("offset") public Long offset = null;
    @JsonProperty("offset_str") public String offsetStr = null;
    @JsonProperty("size") public Long size = null;
    @JsonProperty("size_str") public String sizeStr = null;
    @JsonProperty("expires") public Long expires = null;
    @JsonProperty("expires_str") public String expiresStr = null;
   
    @Override
    public String toString()  {
      return StringUtils.objectToString(this);
    }

  }
