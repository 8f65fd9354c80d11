/*
 * Checks that UUIDUtils.generateId returns a 36-character string that parses as a version-4 UUID
 * and differs on a second call.
 */
package io.ixmevo.swark.utils;

import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

public class UUIDUtilsTest {

    @Test
    public void generateIdGivesDistinctVersion4Ids() {
        String id = UUIDUtils.generateId();
        Assert.assertEquals(36, id.length());
        Assert.assertEquals(4, UUID.fromString(id).version());
        Assert.assertNotEquals(id, UUIDUtils.generateId());
    }
}
