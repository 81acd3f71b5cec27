/*
 * Checks both readCode cases. A known constant reads here as code 2004. An unknown code, 9999,
 * keeps the same format with a fallback message.
 */
package com.lordavex.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeInfoTest {
	@Test
	public void readCodeGivesTheTextOfKnownAndUnknownCodes() {
		assertEquals("编码：2004，编码信息：用户未登陆", CodeInfo.readCode(CodeInfo.pay.FAILED_USER_UN_LOGIN));
		assertEquals("编码：9999，编码信息：无此编码信息", CodeInfo.readCode("9999"));
	}
}
