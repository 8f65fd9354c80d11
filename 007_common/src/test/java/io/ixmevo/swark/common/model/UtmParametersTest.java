/*
 * Checks that UtmParameters serialises with Jackson using its field names as JSON keys and writes
 * unset fields as null.
 */
package io.ixmevo.swark.common.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Assert;
import org.junit.Test;

public class UtmParametersTest {

    @Test
    public void jsonKeysAreFieldNames() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        UtmParameters utm = new UtmParameters();
        utm.setUtmSource("news");
        utm.setUtmCampaign("spring");
        Assert.assertEquals("{\"utmSource\":\"news\",\"utmMedium\":null,\"utmCampaign\":\"spring\",\"utmContent\":null}",
                mapper.writeValueAsString(utm));
        // Keys missing from the input leave fields null, so the result equals the object built
        // above.
        Assert.assertEquals(utm, mapper.readValue("{\"utmSource\":\"news\",\"utmCampaign\":\"spring\"}", UtmParameters.class));
    }
}
