package com.velnorel.tubaobao.widget.zxing.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Camera preview with a scan frame. startCamera opens the camera, startSpot arms recognition:
 * the next preview frame that decodes (processData) is reported once to the delegate, which calls
 * startSpot again to go on scanning.
 */
public abstract class QRCodeView extends RelativeLayout implements CameraStandIn.FrameCallback {

	public interface Delegate {
		void onScanResult(String result);

		void onCameraOpenError();
	}

	private Delegate delegate;
	private CameraStandIn camera;
	private boolean spotting;
	private boolean scanRectShown;
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QRCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		setWillNotDraw(false);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.GREEN);
		framePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	// 打开后置摄像头预览；打不开时告知delegate
	public void startCamera() {
		if (camera != null) {
			return;
		}
		camera = CameraStandIn.open(this);
		if (camera == null && delegate != null) {
			delegate.onCameraOpenError();
		}
	}

	// 关闭预览，停止识别并隐藏扫描框
	public void stopCamera() {
		stopSpot();
		hiddenScanRect();
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void startSpot() {
		spotting = true;
	}

	public void stopSpot() {
		spotting = false;
	}

	public void showScanRect() {
		scanRectShown = true;
		invalidate();
	}

	public void hiddenScanRect() {
		scanRectShown = false;
		invalidate();
	}

	public void openFlashlight() {
		if (camera != null) {
			camera.setFlashlight(true);
		}
	}

	public void closeFlashlight() {
		if (camera != null) {
			camera.setFlashlight(false);
		}
	}

	public void destroy() {
		stopCamera();
		delegate = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, int width, int height) {
		if (!spotting) {
			return;
		}
		String result = processData(data, width, height);
		if (result != null && delegate != null) {
			// 一帧只报告一次，delegate 处理后再调用 startSpot 继续识别
			spotting = false;
			delegate.onScanResult(result);
		}
	}

	/** The text of the code in an NV21 frame, or null when it holds none. */
	protected abstract String processData(byte[] data, int width, int height);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (scanRectShown) {
			// 居中的正方形扫描框，边长为较短边的 2/3
			int side = Math.min(getWidth(), getHeight()) * 2 / 3;
			int left = (getWidth() - side) / 2;
			int top = (getHeight() - side) / 2;
			canvas.drawRect(left, top, left + side, top + side, framePaint);
		}
	}
}
