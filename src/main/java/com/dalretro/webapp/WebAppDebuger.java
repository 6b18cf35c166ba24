package com.dalretro.webapp;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebAppDebuger {
	
	final static private String TAG = "WebApp";     
	
	/**
	 * 暴露给web页面用来输出调试信息的方法.<br>
	 * 	此接口用来在 JavaScript 端输出调试信息的.<br>
	 * 	与直接调用 console.log(...) 的区别是： 前者的输出一般是看android端的Logcat, 后者的输出去看pc端的chrome调试器.<br>
	 * 	这需要开发人员自行去监听 Log.d("WebApp", ...) 的输出.<br>
	 */
	@JavascriptInterface
	public void debug(final String message) {
        Log.d(TAG, message);
	}
	
}
