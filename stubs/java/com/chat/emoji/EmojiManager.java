// Stand-in for the chat kit's emoji manager (com.chat.emoji): not served. The kit's picture emoji
// aren't shipped and the app accepts system (Unicode) emoji only, which a TextView draws itself, so
// text comes back as a spannable of the same characters.
package com.chat.emoji;

import android.content.Context;
import android.text.SpannableString;

public class EmojiManager {

	private static EmojiManager instance;

	public static synchronized EmojiManager getInstance() {
		if (instance == null) {
			instance = new EmojiManager();
		}
		return instance;
	}

	/** The text ready to show in a TextView or EditText; null gives "". */
	public SpannableString toSpannable(Context context, String text) {
		return new SpannableString(text == null ? "" : text);
	}

	public CharSequence replaceEmoji(Context context, String text) {
		return toSpannable(context, text);
	}

	/** Frees what the kit holds for a closing screen; with no picture emoji loaded there is nothing to free. */
	public void release(android.app.Activity activity) {
	}
}
