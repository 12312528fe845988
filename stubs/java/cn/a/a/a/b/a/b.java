// Stand-in for the image loader of an outside library known here only by its obfuscated name
// (cn.a.a.a.b.a.b): not available. a(url, view) shows the image at url in the view, fetched by
// the app's own loader (utils.loader.ImageLoader); the view is left empty while it loads and when
// it can't be had.
package cn.a.a.a.b.a;

import android.widget.ImageView;

import com.velnorel.tubaobao.utils.loader.ImageLoader;

public class b {

	/** Shows the image at url in imageView. */
	public void a(String url, ImageView imageView) {
		ImageLoader.loadImage(imageView.getContext(), imageView, url, 0, 0);
	}
}
