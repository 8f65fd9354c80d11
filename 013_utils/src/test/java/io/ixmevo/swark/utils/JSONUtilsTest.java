/*
 * Round-trips a map through JSONUtils, checks that null marshals to null and an empty string
 * unmarshals to null, and checks that a parse error escapes as JsonProcessingException.
 */
package io.ixmevo.swark.utils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collections;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class JSONUtilsTest {

    @Test
    public void marshallAndUnmarshallRoundTripAndRethrowParseErrors() {
        String json = JSONUtils.marshall(Collections.singletonMap("a", 1));
        Assert.assertEquals("{\"a\":1}", json);
        Assert.assertEquals(Collections.singletonMap("a", 1), JSONUtils.unmarshall(json, Map.class));
        Assert.assertNull(JSONUtils.marshall(null));
        Assert.assertNull(JSONUtils.unmarshall("", Map.class));
        try {
            JSONUtils.unmarshall("not json", Map.class);
            Assert.fail();
        } catch (Exception e) {
            // Caught as Exception because unmarshall declares no checked exception, so the
            // compiler rejects a catch of JsonProcessingException.
            Assert.assertTrue(e instanceof JsonProcessingException);
        }
    }
}
