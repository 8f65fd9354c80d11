/*
 * Mutable holder for four UTM tracking strings that Jackson binds from JSON; Lombok generates the
 * accessors, equals, hashCode and toString.
 */
package io.ixmevo.swark.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class UtmParameters {

    @JsonProperty("utmSource")
    private String utmSource;

    @JsonProperty("utmMedium")
    private String utmMedium;

    @JsonProperty("utmCampaign")
    private String utmCampaign;

    @JsonProperty("utmContent")
    private String utmContent;
}
