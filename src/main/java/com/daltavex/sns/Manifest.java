/*
 * Holds the permission name strings as constants so code can refer to them by field rather than
 * literal.
 */
package com.daltavex.sns;

public final class Manifest
{
	public static final class permission
	{
		public static final String JPUSH_MESSAGE = "com.daltavex.sns.permission.JPUSH_MESSAGE";
		public static final String xb = "getui.permission.GetuiService.com.daltavex.xb";
	}
}
