// Stand-in for the entry point of an image-loading library known here only by its obfuscated name
// (cn.a.a.a.c.a_2): not available. a() gives the one loader (cn.a.a.a.b.a.b).
package cn.a.a.a.c;

import cn.a.a.a.b.a.b;

public class a_2 {

	private static final b INSTANCE = new b();

	/** The shared loader. */
	public static b a() {
		return INSTANCE;
	}
}
