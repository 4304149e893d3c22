/*
 * Takes the status code out of a raw Alipay result string.
 */
package com.talvitia.ali;

/**
 * An Alipay answer, "resultStatus={9000};memo={...};result={...}".
 */
public class PayResult {
	private String resultStatus;

	public PayResult(String rawResult) {
		for (String part : rawResult.split(";")) {
			// 14 is the length of "resultStatus={", and the closing brace is dropped, so
			// "resultStatus={9000}" gives "9000"; without that part the status stays null.
			if (part.startsWith("resultStatus={"))
				resultStatus = part.substring(14, part.length() - 1);
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
