// Stand-in for a class of the chat kit's emoji package known here only by its obfuscated name
// (com.chat.emoji.a_2): not served. a() gives its one instance; a(context) is called from a screen's
// onDestroy so that the kit lets go of what it holds for that screen. This stand-in holds nothing.
package com.chat.emoji;

import android.content.Context;

public class a_2 {

	private static a_2 instance;

	public static synchronized a_2 a() {
		if (instance == null) {
			instance = new a_2();
		}
		return instance;
	}

	public void a(Context context) {
	}
}
