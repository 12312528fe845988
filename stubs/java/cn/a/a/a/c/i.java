package cn.a.a.a.c;

/**
 * Stand-in for the obfuscated string helper of an outside library: b(String) tells whether a text
 * is empty (null or "").
 */
public class i {

	public static boolean b(String text) {
		return text == null || text.length() == 0;
	}
}
