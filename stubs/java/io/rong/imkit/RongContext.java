// Stand-in for the Rong IM kit context (io.rong.imkit): not served as a plain jar. The kit hands it
// to input plugins; here it simply wraps the application context.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {

	public RongContext(Context base) {
		super(base);
	}
}
