// Stand-in for the Rong IM library (io.rong.imlib): not served as a plain jar. The object name a
// message content class is registered and sent under, read by the stand-in Message.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageTag {

	/** Stored, and counted as unread when received. */
	int ISCOUNTED = 3;

	String value();

	int flag();
}
