/*
 * Holds one public int constant, REQUEST_CODE, equal to 743.
 */
package com.seltatra.commons.activity;

public class ActivityRequestCodes {
	public static final int REQUEST_CODE = 743;
}
