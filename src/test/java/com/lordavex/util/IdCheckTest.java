/*
 * Checks the card-number rule on 18-digit and 15-digit numbers with the same birth date. Changing
 * the month to 13 in the 18-digit one must make it fail. Also checks that isChinese rejects text
 * mixing ideographs with a Latin letter.
 */
package com.lordavex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdCheckTest {
	@Test
	public void cardNumberNeedsARealBirthDate() {
		assertTrue(IdCheck.checkCardNum("110101199003070011"));
		assertTrue(IdCheck.checkCardNum("110101900307001"));
		assertFalse(IdCheck.checkCardNum("110101199013070011"));
	}

	@Test
	public void chineseCoversTheWholeIdeographRange() {
		assertTrue(IdCheck.isChinese("齐鼎"));
		assertFalse(IdCheck.isChinese("齐a"));
	}
}
