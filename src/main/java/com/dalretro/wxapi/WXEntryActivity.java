/*
 * Receives WeChat SDK callbacks: onCreate hands the launching intent to the shared
 * MainApplication.wxApi, which calls back onReq or onResp here. A successful response with a
 * transaction starting "webpage" closes the activity. A successful response without a transaction
 * is read as a login result, and a matching state forwards the code to ThirdLoginModule. Every
 * non-OK error code closes the activity.
 */
package com.dalretro.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dalretro.MainApplication;
import com.dalretro.R;
import com.dalretro.reactModule.ThirdLoginModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXEntryActivity";
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				
				setContentView(R.layout.activity_resp);
				
				MainApplication.wxApi.handleIntent(this.getIntent(), this);
	}
    
    // 微信发送的请求将回调到onReq方法
	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "req");
	}

	// 发送到微信请求的响应结果将回调到onResp方法
	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, resp + "");

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if( resp.transaction!=null ){
				// Takes seven characters, the length of "webpage", so a shorter transaction string
				// cannot be compared here.
				String prefix = resp.transaction.substring(0, 7);
				if( prefix.equals("webpage")==true ){
					this.finish();
				}
				// This break sits inside the transaction branch, so any response with a
				// transaction ends here whether or not the activity closed.
				break;
			}
			// 没有transaction时按微信登录授权结果处理
			
			SendAuth.Resp authRsp = (SendAuth.Resp)resp;
			// Only a state equal to this value forwards the auth code as "wechatlogin"; any other
			// state leaves the activity open.
			if("com.dalretro.wechat".equals(authRsp.state)){
				ThirdLoginModule.sendTransMisson("wechatlogin", authRsp.code);
				this.finish();
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			this.finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			this.finish();
			break;
		default:
			this.finish();
			break;
		}
	}
}
