/*
 * Prefixes each message with its tag in brackets, or with "[===]" when no tag is given, and passes
 * it to d.a.
 */
package com.melroren.android.lease.util.log;

import com.a.a.d;

public class AppLog {
	private static boolean enabled = true;

	public static void log(String tag, String msg) {
		d.a("[" + tag + "]" + msg);
	}

	public static void log(String msg) {
		d.a("[===]" + msg);
	}

}
