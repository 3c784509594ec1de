/*
 * Wraps a single position number for JSON; a null position is omitted from the output.
 */
package com.mirorio.meepo.android.zf.accountservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Position {

    @JsonProperty("position")
    public Integer position;
}
