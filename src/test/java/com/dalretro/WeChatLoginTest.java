/*
 * Checks the app's WeChat login request and the two entry activities that receive WeChat's
 * answers. The answers are sent through the SDK's own messaging. installWeChat registers a package
 * the SDK accepts. answer then builds a response bundle, sends it from that package's context and
 * builds the entry activity from the intent this starts. An entry screen that accepts an answer
 * finishes, and a login with the expected state emits wechatlogin with the code to JavaScript.
 */
package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dalretro.reactModule.ThirdLoginModule;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** WeChat is played by a package entry carrying the signature the SDK checks for. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    private static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The signature string comes from a static field of the SDK's WXApiImplComm, loaded by
        // reflection through the module's class loader.
        wechat.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(ThirdLoginModule.class.getClassLoader(),
                        "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** WeChat's answer, sent with the SDK as WeChat sends it, opens the entry screen. */
    private static Activity answer(Class<? extends Activity> entry, BaseResp resp) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.dalretro";
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // The SDK starts the target activity, and the shadow application records that intent for
        // the next line.
        MMessageActV2.send(RuntimeEnvironment.getApplication().createPackageContext("com.tencent.mm", 0), args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs create, start and resume, so the activity handles the intent before the
        // finishing check.
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    private static SendAuth.Resp auth(int errCode, String state, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = state;
        resp.code = code;
        return resp;
    }

    @Test
    public void loginRequestGoesToWeChatAndEntryScreensPassTheCodeOn() throws Exception {
        AppStart.launch();
        installWeChat();
        AppStart.reactContext().getNativeModule(ThirdLoginModule.class).wechatLogin();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // Rebuilds the request from the intent extras to read the scope and state it carried.
        SendAuth.Req req = new SendAuth.Req(sent.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("com.dalretro.wechat", req.state);

        // Each entry class gets its own state string; each finishes and passes its code on.
        assertTrue(answer(com.dalretro.wxapi.WXEntryActivity.class, auth(0, "com.dalretro.wechat", "C1")).isFinishing());
        assertTrue(answer(com.dalretro.jd.wxapi.WXEntryActivity.class, auth(0, "com.dalretro.jd.wechat", "C2")).isFinishing());
        // Exactly two JS calls arrive, in order, each a wechatlogin event with its code.
        assertEquals("[emit(wechatlogin, C1), emit(wechatlogin, C2)]", AppStart.reactContext().getJSCalls().toString());
    }

    @Test
    public void wrongStateEmitsNothingAndShareCancelDenialClose() throws Exception {
        AppStart.launch();
        installWeChat();
        for (Class<? extends Activity> entry : new Class[]{com.dalretro.wxapi.WXEntryActivity.class,
                com.dalretro.jd.wxapi.WXEntryActivity.class}) {
            // A login answer with an unfamiliar state leaves the screen open and emits nothing.
            assertFalse(answer(entry, auth(0, "other.app.wechat", "X")).isFinishing());
            SendMessageToWX.Resp share = new SendMessageToWX.Resp();
            share.transaction = "webpage1700000000";
            // A share response closes the screen without an event.
            assertTrue(answer(entry, share).isFinishing());
            // Cancel and denial also close the screen; with the empty call list checked below,
            // neither reaches JavaScript.
            assertTrue(answer(entry, auth(BaseResp.ErrCode.ERR_USER_CANCEL, null, null)).isFinishing());
            assertTrue(answer(entry, auth(BaseResp.ErrCode.ERR_AUTH_DENIED, null, null)).isFinishing());
        }
        assertTrue(AppStart.reactContext().getJSCalls().isEmpty());
    }
}
