package com.quararex.ghome.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.api.impl.network.GLPostRequest;
import com.nornetia.gameplus.api.impl.network.GLRequestExecutor;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.qrcode.QRCodeView;
import com.nornetia.gameplus.qrcode.ZBarView;
import com.nornetia.gameplus.util.ResourceUtil;
import com.quararex.ghome.sdk.common.Constants;
import com.quararex.ghome.sdk.common.GHomeApiBase;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class QRCodeScanActivity extends Activity implements QRCodeView.Delegate {
    private static final String TAG = QRCodeScanActivity.class.getSimpleName();

    private QRCodeView mQRCodeView;
    
    /**
     * Matched whole against the text before '?'. Other headers that start with sdo get the
     * unsupported message.
     */
    private final String TYPE_LOGIN 	= "sdo://login";
    private final String TYPE_PAY 		= "sdo://pay";

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 ms as feedback for each decode.
        vibrator.vibrate(200);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "gl_qrcodescan_activity"));

        // 绑定二维码扫码界面
        mQRCodeView = (ZBarView) findViewById(ResourceUtil.getId(this, "zbarview"));
        // Decoded text and camera errors come back through this activity's Delegate methods.
        mQRCodeView.setDelegate(this);
        // 返回
        TextView cancelCamera = (TextView) findViewById(ResourceUtil.getId(this, "btn_close"));
        cancelCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
            		@Override
            		public void run(){
            			Map<String, String> miniOrderInfoMap;
            			miniOrderInfoMap = new HashMap<String, String>();
            			miniOrderInfoMap.put("qrdata", "");
            			// Finishes before the cancel callback, with qrdata empty.
            			finish();
            			GHomeApiBase.doCallback(QRCodeStaticField.qrcodeActivity, QRCodeStaticField.qrcodeCallback, Constants.ERROR_CODE_QRCANCELED, "二维码扫描取消", miniOrderInfoMap);
            		}
            	});
            }
        });
    }

    @Override
    protected void onDestroy() {
        mQRCodeView.onDestroy();
        super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports a cancel but does not finish here; closing is left to the default key
		// handling in super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			runOnUiThread(new Runnable(){
        		@Override
        		public void run(){
        			Map<String, String> miniOrderInfoMap;
        			miniOrderInfoMap = new HashMap<String, String>();
        			miniOrderInfoMap.put("qrdata", "");
        			GHomeApiBase.doCallback(QRCodeStaticField.qrcodeActivity, QRCodeStaticField.qrcodeCallback, Constants.ERROR_CODE_QRCANCELED, "二维码扫描取消", miniOrderInfoMap);
        		}
        	});
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onPause() {
        // Camera and detection stop while paused; onResume shows the scan frame and restarts both.
        mQRCodeView.stopCamera();
        mQRCodeView.stopSpot();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mQRCodeView.showScanRect();
        mQRCodeView.startCamera();
        mQRCodeView.startSpot();
    }
    
    @Override
    public void onScanQRCodeSuccess(String qrcodeString) {
    	LogDebugger.print("QRCodeScanActivity.onScanQRCodeSuccess() -> qrcodeString : " + qrcodeString + "\n");
        vibrate();

		String[] mArray = qrcodeString.split ("[?]");
		
		if(mArray.length<2){
			runOnUiThread(new Runnable(){
        		@Override
        		public void run(){
        			Map<String, String> miniOrderInfoMap;
        			miniOrderInfoMap = new HashMap<String, String>();
        			miniOrderInfoMap.put("qrdata", QRCodeStaticField.qrString);
        			finish();
        			GHomeApiBase.doCallback(QRCodeStaticField.qrcodeActivity, QRCodeStaticField.qrcodeCallback, Constants.ERROR_CODE_QRRESULT, "二维码内容格式错误", miniOrderInfoMap);
        		}
        	});
		}else{
			final String header = mArray[0];
			final String codeKey = mArray[1];
			// Both header checks end in ERROR_CODE_QRRESULT. Only the message differs between a
			// non-sdo header and an sdo header that is neither login nor pay.
			if(!header.startsWith("sdo")) {
	        	runOnUiThread(new Runnable(){
	        		@Override
	        		public void run(){
	        			Map<String, String> miniOrderInfoMap;
	        			miniOrderInfoMap = new HashMap<String, String>();
	        			miniOrderInfoMap.put("qrdata", QRCodeStaticField.qrString);
	        			finish();
	        			GHomeApiBase.doCallback(QRCodeStaticField.qrcodeActivity, QRCodeStaticField.qrcodeCallback, Constants.ERROR_CODE_QRRESULT, "二维码内容格式错误", miniOrderInfoMap);
	        		}
	        	});
	        }else if(!header.equals(TYPE_LOGIN) && !header.equals(TYPE_PAY)) {
	        	runOnUiThread(new Runnable(){
	        		@Override
	        		public void run(){
	        			Map<String, String> miniOrderInfoMap;
	        			miniOrderInfoMap = new HashMap<String, String>();
	        			miniOrderInfoMap.put("qrdata", QRCodeStaticField.qrString);
	        			finish();
	        			GHomeApiBase.doCallback(QRCodeStaticField.qrcodeActivity, QRCodeStaticField.qrcodeCallback, Constants.ERROR_CODE_QRRESULT, "二维码内容格式不支持", miniOrderInfoMap);
	        		}
	        	});
	        }else {
				// The query must be exactly key=value with key codeKey. codeKey=abc splits into
				// [codeKey, abc], while codeKey=a=b gives three parts and codeKey= gives only one
				// because trailing empty strings are dropped, so both are rejected.
				String[] codeArray = codeKey.split("=");
				
				if(codeArray.length ==2 && codeArray[0].equals("codeKey")) {
					final String trueCodeKey = codeArray[1];
					// Shared with the dialog and pay callbacks. codeKey keeps the whole
					// codeKey=abc pair used as a request body, trueCodeKey keeps only abc, and
					// Code2xScan lets those callbacks finish or toast on this activity.
					QRCodeStaticField.qrString = qrcodeString;
					QRCodeStaticField.header = header;
					QRCodeStaticField.codeKey = codeKey;
					QRCodeStaticField.trueCodeKey = trueCodeKey;
					QRCodeStaticField.Code2xScan = QRCodeScanActivity.this;
					
					// Login waits for the user in the confirm dialog. Pay posts the pair plus
					// &qrcodeExtend=<value> to the pay-confirm URL without asking.
					if(header.equals(TYPE_LOGIN)) {
						//扫码登录
						QRCodeLoginConfirmDialog dialog = new QRCodeLoginConfirmDialog(QRCodeScanActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
						// Detection starts again once this code's dialog is gone.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface d) {
								mQRCodeView.startSpot();
							}
						});
						// A confirmed login is finished from the dialog, not here.
						dialog.show();
					}else if(header.equals(TYPE_PAY)){
						//扫码支付
						GLRequestExecutor.doAsync(new GLPostRequest(QRCodeStaticField.getConfirmPayQRCodeUrl(), codeKey + "&qrcodeExtend=" + QRCodeStaticField.qrcodeExtend, "") {
							
							@Override
							protected void onFailure(Map<?, ?> bundle) {
								
								// Stays null when the data is missing (as after a network
								// error), not JSON or has no resultMsg. In that case the generic
								// toast is shown.
								String resultMsg = null;
								try {
									String data = (String) bundle.get("data");
									JSONObject json = new JSONObject(data);
									resultMsg= json.getString("resultMsg");
								} catch (JSONException | NullPointerException e) {
									e.printStackTrace();
								}
								if(resultMsg != null && !resultMsg.equals("")){
									try {
										// Treats the message's chars as ISO-8859-1 bytes and
										// decodes them as UTF-8, which recovers text whose UTF-8
										// bytes were read one byte per char. Chars beyond
										// ISO-8859-1 become '?' bytes first.
										resultMsg = new String(resultMsg.getBytes("iso-8859-1"), "utf-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
					            
								// Final copy so the UI runnable can read it.
								final String message = resultMsg;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(message != null && !message.equals("")){
											Toast.makeText(QRCodeScanActivity.this, message, Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(QRCodeScanActivity.this, "获取支付参数失败", Toast.LENGTH_LONG).show();
										}
										// Detection starts again once this code has failed.
										mQRCodeView.startSpot();
									}
								});
							}
							
							@Override
							protected void onSuccess(Map<?, ?> bundle) {
								try {
									
									String data = (String) bundle.get("data");
									
									JSONObject json = new JSONObject(data);
									
									// optString turns missing fields into empty strings.
									// Exceptions here come from a null bundle or data that is not
									// a JSON object string.
									final String orderid = json.optString("orderId");
									final String areaid = json.optString("areaId");
									final String productid = json.optString("productId");
									final String extend = json.optString("extend");
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Both GamePlus fields are set before GHome.pay runs,
											// with codeKey set to the bare key rather than the
											// codeKey= pair.
											GamePlus.payTypeStatus = 1;
											GamePlus.codeKey = QRCodeStaticField.trueCodeKey;
											// The scan screen closes before the payment flow
											// starts.
											finish();
											GHome.getInstance().pay(QRCodeStaticField.qrcodeActivity, orderid, areaid, productid, extend, QRCodeStaticField.qrcodeCallback);
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
									// Reuses the failure path, so a bad response still shows a
									// toast and restarts detection.
									onFailure(bundle);
								}
							}
						});
					}else {
						runOnUiThread(new Runnable(){
			        		@Override
			        		public void run(){
			        			Map<String, String> miniOrderInfoMap;
			        			miniOrderInfoMap = new HashMap<String, String>();
			        			miniOrderInfoMap.put("qrdata", QRCodeStaticField.qrString);
			        			finish();
			        			GHomeApiBase.doCallback(QRCodeStaticField.qrcodeActivity, QRCodeStaticField.qrcodeCallback, Constants.ERROR_CODE_QRRESULT, "二维码内容为非登录，非支付格式", miniOrderInfoMap);
			        		}
			        	});
			        }
				}else{
					runOnUiThread(new Runnable(){
		        		@Override
		        		public void run(){
		        			Map<String, String> miniOrderInfoMap;
		        			miniOrderInfoMap = new HashMap<String, String>();
		        			miniOrderInfoMap.put("qrdata", QRCodeStaticField.qrString);
		        			finish();
		        			GHomeApiBase.doCallback(QRCodeStaticField.qrcodeActivity, QRCodeStaticField.qrcodeCallback, Constants.ERROR_CODE_QRRESULT, "二维码内容格式不支持", miniOrderInfoMap);
		        		}
		        	});
				}
			}
		}
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // The error is only logged; the activity stays open and no callback is sent.
        Log.e(TAG, "打开相机出错");
    }
  
}
