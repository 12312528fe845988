/*
 * Runs a live QR scanner and either submits each result to the server or hands it back to the
 * caller, depending on the scanKey extra. onStart opens the camera, shows the scan frame and
 * starts recognition, and the ZXingView then reports codes to onScanResult through the Delegate
 * set in onCreate. For the ten package and depot keys the screen stays open, posting every code to
 * scanCode and showing the reply. For any other key the result and key are returned with RESULT_OK
 * and the screen closes. flashlightOn tracks the torch so the two buttons only act when they
 * change its state.
 */
package com.velnorel.tubaobao.activity.scanning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.zxing.ZXingView;
import com.velnorel.tubaobao.widget.zxing.core.QRCodeView;

import org.apache.http.Header;

public class ZxingQRcodeScanActivity extends Activity implements QRCodeView.Delegate {
    private static final String TAG = ZxingQRcodeScanActivity.class.getSimpleName();
    private QRCodeView zxingView;
    
    private TextView openFlashlightText;
    private TextView closeFlashlightText;
    private TextView titleText;
    private boolean flashlightOn=false; //手电筒默认关闭
    
    private String scanKey; //扫码业务key
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.zxing_scan_qrcode_main_activity);
    	String scanFromAction=getIntent().getStringExtra("scanFromAction"); //页面标题
    	scanKey=getIntent().getStringExtra("scanKey");
    	zxingView = (ZXingView) findViewById(R.id.zxingview);
    	ImageView backButton=(ImageView) findViewById(R.id.scan_qrcode_main_activity_title_back_btn);
    	titleText=(TextView) findViewById(R.id.scan_qrcode_main_activity_title);
    	openFlashlightText=(TextView) findViewById(R.id.zxing_scan_qrcode_main_activity_open_flashlight_tv);
    	closeFlashlightText=(TextView) findViewById(R.id.zxing_scan_qrcode_main_activity_close_flashlight_tv);
    	// A null or empty title leaves the layout's default title in place.
    	if(scanFromAction!=null&&!"".equals(scanFromAction)){
    		titleText.setText(scanFromAction);
    	}
        
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZxingQRcodeScanActivity.this.finish();
			}
		});
        openFlashlightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag makes repeated taps on open or close do nothing, so each flashlight
				// call happens only on a real change of state.
				if(!flashlightOn){
					zxingView.openFlashlight();
					flashlightOn=true;
				}
			}
		});
        closeFlashlightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(flashlightOn){
					zxingView.closeFlashlight(); //关闭手电筒
					flashlightOn=false;
				}
			}
		});
        zxingView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        // Starting here and stopping in onStop ties the camera to the screen being visible, so it
        // is reopened each time the screen comes back to the foreground.
        super.onStart();
        zxingView.startCamera();// 打开后置摄像头开始预览，但是并未开始识别
        zxingView.showScanRect();// 显示扫描框
        zxingView.startSpot();// 开始识别
    }

    @Override
    protected void onStop() {
        zxingView.stopCamera();// 关闭摄像头预览，并且隐藏扫描框
        flashlightOn=false; //摄像头关闭后手电筒随之关闭
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        zxingView.destroy();
        super.onDestroy();
    }

    /**
     * Vibrates for 200 ms as feedback for each decoded code.
     */
    private void vibrate2() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onScanResult(String result) {
        Log.i(TAG, "result:" + result);
        vibrate2();
        // Recognition is restarted at once so that, for the package and depot keys, one code after
        // another can be scanned without reopening the screen.
        zxingView.startSpot();// 继续扫码
        
        // Only these ten keys are submitted in place; any other key, including a null one, takes
        // the else branch. Inside this branch scanKey is always one of the ten, so only an empty
        // result leads to the scan-failed message.
        if("mbPackage".equals(scanKey)||"mbSaveDepot".equals(scanKey)
        		||"wjPackage".equals(scanKey)||"wjSaveDepot".equals(scanKey)
        		||"ymPackage".equals(scanKey)||"ymSaveDepot".equals(scanKey)
        		||"bjPackage".equals(scanKey)||"bjSaveDepot".equals(scanKey)
        		||"bzSaveDepot".equals(scanKey)||"bzOutDepot".equals(scanKey)){
        	if(!StringUtils.isEmpty(result)&&!StringUtils.isEmpty(scanKey)){
        		submitScanCode(this, scanKey, result);
        	}else{
        		ToastUtils.showMessage(this, "扫码失败");
        	}
        }else{
        	// The result and scanKey go back to the starting activity so it can tell which kind of
        	// scan produced the code.
        	Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", result);
            bundle.putString("scanKey", scanKey);
            intent.putExtras(bundle);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public void onCameraOpenError() {
        Log.e(TAG, "打开相机出错");
    }
    /**
     * 扫码提交请求
     */
    public static void submitScanCode(final Context context,String key,String txt){
    	RequestParams requestParams=new RequestParams();
    	requestParams.put("key", key);
    	requestParams.put("txt", txt);
    	HttpUtils.post("mobileProduce/scanCode", requestParams, new JsonResponseHandler(){
    		@Override
    		public void onSuccess(String response) {
    			if(JsonUtil.hasError(response)){
    				ToastUtils.showMessage(context, JsonUtil.getErrorMessage(response));
    			}else if(JsonUtil.hasKey(response, "success")){
    				ToastUtils.showMessage(context, JsonUtil.getValue(response, "success"));
    			}else{
    				ToastUtils.showMessage(context, "扫码失败");
    			}
    		}
    		@Override
    		public void onFailure(int statusCode, Header[] headers,byte[] rawResponse, Throwable throwable) {
    			// After the base handling, a failed request also shows the scan-failed message, so
    			// the user sees some reply for every submission.
    			super.onFailure(statusCode, headers, rawResponse, throwable);
    			ToastUtils.showToast(context,"扫码失败");
    		}
    	});
    }
    
}
