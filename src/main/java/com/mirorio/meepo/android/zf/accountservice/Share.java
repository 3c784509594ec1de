/*
 * Holds one share record as a Jackson-mapped bean, with each public field bound to the JSON key
 * named in its annotation and the creating user nested as a NewUser.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirorio.meepo.android.zf.net.StringUtils;

/**
 * Any field still null is left out when serialized, so unset values never appear as JSON null.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Share {
    @JsonProperty("name")
    public String name = null;

    @JsonProperty("path")
    public String path = null;

    @JsonProperty("expires")
    public String expires = null;

    @JsonProperty("created")
    public String created = null;

    @JsonProperty("url")
    public String url = null;

    @JsonProperty("share_id")
    public String share_id = null;

    /**
     * Boxed Long rather than long, so a missing timestamp stays null and is omitted instead of
     * becoming 0.
     */
    @JsonProperty("expires_millis")
    public Long expiresMillis = null;

    @JsonProperty("created_millis")
    public Long createdMillis = null;

    @JsonProperty("created_by")
    public NewUser createdBy = null;

    @Override
    public String toString()  {
        return StringUtils.objectToString(this);
    }

}
