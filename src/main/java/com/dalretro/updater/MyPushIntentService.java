/*
 * Handles incoming push messages by parsing the body, reporting a click to the push SDK's tracker,
 * then reading the JSON carried in the message extras. When the param object marks a new message,
 * the message is stored as a PushMessageEntity for the current user, and any parse or lookup
 * failure ends in the single catch block, where it is only logged.
 */
package com.dalretro.updater;

import android.content.Context;
import android.content.Intent;

import com.dalretro.database.dao.PushMessageDao;
import com.dalretro.database.entity.PushMessageEntity;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.common.UmLog;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MyPushIntentService  extends UmengMessageService {

	private static final String TAG = "MyPushIntentService";
	private Gson mGson;
	@Override
	public void onMessage(Context context, Intent intent) {
		mGson = new Gson();
		try {
			String message = intent.getStringExtra("body");
			// The body extra carries the whole push payload as JSON, and malformed input makes
			// this constructor throw, so the message is dropped.
			UMessage msg = new UMessage(new JSONObject(message));
			UmLog.d(TAG, "message=" + message);    //消息体
			UmLog.d(TAG, "custom=" + msg.custom);    //自定义消息的内容

			// 调用统计SDK
			boolean isClickOrDismissed = true;
			if(isClickOrDismissed){
				UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
			} else {
				UTrack.getInstance(getApplicationContext()).trackMsgDismissed(msg);
			}

			JSONObject symessage = new JSONObject(msg.extra);
			JsonParser jsonParser = new JsonParser();
			// param and action are JSON strings nested inside extra, so each is parsed a second
			// time into a Gson object.
			JsonObject param =  jsonParser.parse(symessage.getString("param")).getAsJsonObject();
			JsonObject action =  jsonParser.parse(symessage.getString("action")).getAsJsonObject();

			if(param.get("newMessage").getAsString() != null && param.get("newMessage").getAsString().equals("yes")){
				String time =  msg.msg_id;
				PushMessageEntity pushEntity = new PushMessageEntity();
				pushEntity.content = param.get("content").getAsString();
				pushEntity.title = param.get("title").getAsString();
				pushEntity.photo = param.get("photo").getAsString();
				pushEntity.url = param.get("open_url").getAsString();
				// seq drops the first seven and the last two characters of the message id, so a
				// 20-character id keeps characters 7 to 17; an id shorter than nine characters
				// throws and is caught below.
				pushEntity.seq = time.substring(7,time.length() - 2);
				pushEntity.msgType = action.get("msgType").getAsInt();

				// The entity is stored in its Gson JSON form under the user id kept in
				// preferences.
				PushMessageDao.getInstance().insertSingleMsg(mGson.toJson(pushEntity),PreferenceUtil.getInstance().getShareData(Constants.USERID));
			}

		} catch (Exception e) {
			UmLog.e(TAG, e.getMessage());
		}
	}
}
