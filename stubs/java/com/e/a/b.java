// Stand-in for an analytics SDK known here only by its obfuscated name (com.e.a.b, nested a_2 for
// the scenario type): not available. It keeps the scenario and debug flag and sends nothing.
package com.e.a;

import android.content.Context;

public class b {

	public enum a_2 {
		E_UM_NORMAL
	}

	private static a_2 scenario;
	private static boolean debug;

	/** Sets the scenario type. */
	public static void a(Context context, a_2 type) {
		scenario = type;
	}

	/** Sets debug logging. */
	public static void a(boolean enabled) {
		debug = enabled;
	}
}
