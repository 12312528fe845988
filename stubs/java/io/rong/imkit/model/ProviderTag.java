// Stand-in for the Rong IM kit provider annotation (io.rong.imkit.model): not served as a plain jar.
// It names the content a message provider draws and how its bubble is laid out.
package io.rong.imkit.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import io.rong.imlib.model.MessageContent;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProviderTag {

	Class<? extends MessageContent> messageContent();

	boolean showProgress();

	boolean showPortrait();

	boolean centerInHorizontal();
}
