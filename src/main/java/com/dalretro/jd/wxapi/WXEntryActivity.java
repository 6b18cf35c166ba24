/*
 * Receives WeChat SDK callbacks: onCreate hands the launching Intent to the shared
 * MainApplication.wxApi, which dispatches to onReq or onResp on this activity. A successful login
 * response with the expected state passes its auth code to ThirdLoginModule.sendTransMisson as
 * "wechatlogin" and closes the screen. A successful response whose transaction starts with
 * "webpage" also closes it, and any error code other than ERR_OK closes it at once. onReq only
 * logs.
 */
package com.dalretro.jd.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dalretro.MainApplication;
import com.dalretro.jd.R;
import com.dalretro.reactModule.ThirdLoginModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";//去微信申请

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resp);
        //处理Intent返回事件
        MainApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "req");
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "resp");
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                //成功
                if (resp.transaction == null) {
                    //登录回调
                    SendAuth.Resp authRsp = (SendAuth.Resp) resp;
                    // A login response whose state differs is neither forwarded nor finished here.
                    if ("com.dalretro.jd.wechat".equals(authRsp.state)) {
                        ThirdLoginModule.sendTransMisson("wechatlogin", authRsp.code);
                        finish();
                    }
                } else if (resp.transaction.substring(0, 7).equals("webpage")) {
                    //webpage回调
                    finish();
                }
                break;

            default:

                //失败或取消时直接关闭
                finish();

                break;
        }
    }
}
