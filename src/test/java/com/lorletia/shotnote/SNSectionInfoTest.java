/*
 * Checks that a section label comes back only when the key changes from the previous call, and
 * that a repeat gives null. With a length of 1 the key is the first letter, so Apple gives A and
 * Avocado gives nothing. With 3 the two-character 12 is kept whole. An empty or null value gives
 * the fallback label.
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SNSectionInfoTest {

	@Test
	public void sectionLabelsChangeOnlyWithTheKey() {
		SNSectionInfo title = new SNSectionInfo("title", 1, "-");
		assertEquals("A", title.getSectionLabel("Apple"));
		assertNull(title.getSectionLabel("Avocado"));
		assertEquals("B", title.getSectionLabel("Banana"));
		assertEquals("-", title.getSectionLabel(""));
		SNSectionInfo number = new SNSectionInfo("number", 3, "none");
		assertEquals("12", number.getSectionLabel("12"));
		assertNull(number.getSectionLabel("12"));
		assertEquals("none", number.getSectionLabel(null));
	}
}
