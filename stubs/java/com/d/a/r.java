// Stand-in for an image-loading library known here only by its obfuscated name (com.d.a.r): not
// available. The code only uses it to show a drawable resource in an ImageView:
// r.a(context).a(resId).a(placeholderResId).b(errorResId).a(imageView); a resource needs no
// loading, so it is set at once.
package com.d.a;

import android.content.Context;
import android.widget.ImageView;

public class r {

	/** The loader for context. */
	public static r a(Context context) {
		return new r();
	}

	/** A request for the drawable resource resId. */
	public a_2 a(int resId) {
		return new a_2(resId);
	}

	public static class a_2 {

		private final int resId;

		a_2(int resId) {
			this.resId = resId;
		}

		/** Placeholder while loading: a resource shows at once, so unused. */
		public a_2 a(int placeholderResId) {
			return this;
		}

		/** Image on failure: a resource can't fail, so unused. */
		public a_2 b(int errorResId) {
			return this;
		}

		/** Shows the resource in imageView. */
		public void a(ImageView imageView) {
			imageView.setImageResource(resId);
		}
	}
}
