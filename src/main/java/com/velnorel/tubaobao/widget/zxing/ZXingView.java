/*
 * Decodes one camera preview frame with zxing's MultiFormatReader, which QRCodeView calls for each
 * frame while recognition is armed. The whole frame is treated as luminance data and binarized
 * with HybridBinarizer. The decoded text is returned, and a frame in which the reader finds no
 * code yields null.
 */
package com.velnorel.tubaobao.widget.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.velnorel.tubaobao.widget.zxing.core.QRCodeView;

/**
 * 用 zxing 识别预览帧中的二维码（及其他一维、二维码）
 */
public class ZXingView extends QRCodeView {

	/**
	 * One reader is reused for every frame and reset after each decode attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	public ZXingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String processData(byte[] data, int width, int height) {
		// The crop rectangle covers the whole frame from (0, 0), and the false flag turns off
		// horizontal mirroring. The source reads luminance from the leading width*height bytes of
		// the array.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			// ReaderException covers not-found, checksum and format failures. Null tells
			// QRCodeView that this frame holds no code, so it keeps scanning.
			return null;
		} finally {
			// Runs after both success and failure, so the next frame's decode starts from a
			// cleared reader.
			reader.reset();
		}
	}
}
