/*
 * Checks StringUtil's mobile and email validators, each with one accepted input and several
 * rejected ones.
 */
package com.talvitia.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void mobileNumberMustBeElevenDigitsStartingWithOneAndAKnownSecondDigit() {
		assertTrue(StringUtil.isMobileNO("13800138000"));
		assertFalse(StringUtil.isMobileNO(""));
		assertFalse(StringUtil.isMobileNO(null));
		// Eleven digits are not enough when the second digit is 2; the next case fails on length
		// alone.
		assertFalse(StringUtil.isMobileNO("12800138000"));
		assertFalse(StringUtil.isMobileNO("1380013800"));
	}

	@Test
	public void emailNeedsALocalPartAndADottedDomain() {
		assertTrue(StringUtil.isEmail("a.b@example.com"));
		assertFalse(StringUtil.isEmail("a.b@example"));
		assertFalse(StringUtil.isEmail("@example.com"));
	}
}
