/*
 * Checks that ESUtils.getIndexes returns one name per calendar day for a dated range, and a single
 * wildcard pattern when no dates are given.
 */
package io.ixmevo.swark.es.client.utils;

import io.ixmevo.swark.utils.ESUtils;

import java.util.Date;

import org.joda.time.LocalDateTime;
import org.junit.Assert;
import org.junit.Test;

public class GenerateEsIndexTest {

	@Test
	public void testIndexCreate() {
		Date endTime = LocalDateTime.now().toDate();
		Date startTime = LocalDateTime.now().minusDays(2).toDate();
		String[] indexes = ESUtils.getIndexes("lab", "testrun", startTime, endTime);
		// A start two days before the end touches three days, so three names are expected.
		Assert.assertEquals(3, indexes.length);
		Assert.assertTrue(indexes[0].startsWith("lab-testrun"));
		// With both bounds null, the result is one prefix pattern ending in an asterisk.
		indexes = ESUtils.getIndexes("lab", "testrun", null, null);
		Assert.assertEquals(1, indexes.length);
		Assert.assertEquals(indexes[0], "lab-testrun*");
	}
}
