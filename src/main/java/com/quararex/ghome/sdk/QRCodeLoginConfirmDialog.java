/*
 * Full-screen dialog that asks the user to confirm a login read from a QR code. The constructor
 * resolves the layout id, and onCreate sets it before init wires the views. Confirm posts the code
 * key and extend value from QRCodeStaticField to the login-confirm URL. On success the scan
 * activity in QRCodeStaticField.Code2xScan is finished and the caller's callback gets the scanned
 * text under qrdata. Failure, cancel and close only dismiss the dialog and show a toast on that
 * activity.
 */
package com.quararex.ghome.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nornetia.gameplus.api.impl.network.GLPostRequest;
import com.nornetia.gameplus.api.impl.network.GLRequestExecutor;
import com.nornetia.gameplus.util.ResourceUtil;
import com.quararex.ghome.sdk.common.Constants;
import com.quararex.ghome.sdk.common.GHomeApiBase;

import java.util.HashMap;
import java.util.Map;

public class QRCodeLoginConfirmDialog extends Dialog {

    /**
     * Stays 0 until the constructor resolves the layout by name.
     */
    protected int initLayoutId = 0;

    private Activity context;

    public QRCodeLoginConfirmDialog(Activity context, int theme) {

        super(context, theme);
        this.context = context;
        this.setOwnerActivity(context);
        this.initLayoutId = ResourceUtil.getLayoutId(context, "gl_qrcode_login_confirm");
    }

    public void init() {
        // Views are looked up in the content view, so init works only after setContentView.
        Button confirmButton = (Button) findViewById(ResourceUtil.getId(context,"login_confirm"));
        Button cancelButton = (Button) findViewById(ResourceUtil.getId(context,"login_cancel"));
        TextView closeViewText = (TextView) findViewById(ResourceUtil.getId(context, "login_close"));
        
        confirmButton.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
        		// The body is the stored pair plus extend: for example, codeKey=abc with
        		// qrcodeExtend x gives codeKey=abc&extend=x.
        		GLRequestExecutor.doAsync(new GLPostRequest(QRCodeStaticField.getConfirmLoginQRCodeUrl(), QRCodeStaticField.codeKey + "&extend=" + QRCodeStaticField.qrcodeExtend, "") {
        			
        			@Override
        			protected void onFailure(Map<?, ?> bundle) {
        				// Dismissing fires the scan activity's dismiss listener, which restarts
        				// detection so the user can scan again.
        				QRCodeLoginConfirmDialog.this.dismiss();
        				
        				QRCodeStaticField.Code2xScan.runOnUiThread(new Runnable() {
    						
    						@Override
    						public void run() {
    							Toast.makeText(QRCodeStaticField.Code2xScan, "QRCODE_DEBUG扫码登录失败！！！", Toast.LENGTH_LONG).show();
    						}
    					});
        			}
        			
        			@Override
        			protected void onSuccess(Map<?, ?> bundle) {
        				QRCodeLoginConfirmDialog.this.dismiss();
        				QRCodeStaticField.Code2xScan.runOnUiThread(new Runnable() {
    						
    						@Override
    						public void run() {
    							Map<String, String> miniOrderInfoMap;
    							miniOrderInfoMap = new HashMap<String, String>();
    							miniOrderInfoMap.put("qrdata", QRCodeStaticField.qrString);
    							// The scan screen closes before the callback, which receives the
    							// accepted scan text.
    							QRCodeStaticField.Code2xScan.finish();
    							GHomeApiBase.doCallback(QRCodeStaticField.qrcodeActivity, QRCodeStaticField.qrcodeCallback, 2, "qrcode login success", "", Constants.ERROR_CODE_QRLOGIN_SUCCESS, "扫码登录成功" ,miniOrderInfoMap);
    							
    						}
    					});
        			}
        		});
            }
        });
        
        // Cancel and close act alike: they dismiss, so scanning resumes, and show a toast, with no
        // callback to the caller.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	QRCodeLoginConfirmDialog.this.dismiss();
            	
            	QRCodeStaticField.Code2xScan.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(QRCodeStaticField.Code2xScan, "扫码登录取消！！！", Toast.LENGTH_LONG).show();
					}
				});
            }
        });
        
        closeViewText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	QRCodeLoginConfirmDialog.this.dismiss();
            	
            	QRCodeStaticField.Code2xScan.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(QRCodeStaticField.Code2xScan, "扫码登录取消！！！", Toast.LENGTH_LONG).show();
					}
				});
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.initLayoutId);
        this.init();
    }
}
