/*
 * Logs a user in by phone and password. The pair is saved in a private preferences file and posted
 * with app version, OS version and push registration id through the host activity's AQuery. On a
 * success code the returned user is parsed onto the application and the optional listener is
 * notified. login(Dialog) replays the saved pair, while login(phone, pwd, dialog) uses new values.
 */
package com.telleria.template;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.telleria.util.Utils;
import com.telleria.vo.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TempLogin {
	
	public static final String LOGIN_GONFIG_NAME = "hmj_login_config";
	
	
	private TemplateActivity act;
	private SharedPreferences sp=null;
	private OnLoginListener listener=null;
	
	public TempLogin(TemplateActivity act){
		this.act=act;
		sp=act.getSharedPreferences(LOGIN_GONFIG_NAME, Context.MODE_PRIVATE);
	}
	
	private TempLogin self(){
		return this;
	}
	
	public void login(Dialog dialog) {
		String phone = getPhone();
		String pwd = getPassWord();
		// Both keys default to the empty string, so nothing is sent and no listener is called
		// until a pair has been saved.
		if(!"".equals(phone) && !"".equals(pwd)){
			request(phone, pwd,dialog);
		}
	}
	
	public void login(String phone, String pwd,Dialog dialog){
		request(phone, pwd,dialog);
	}
	
	public String getPhone(){
		return sp.getString("phone", "");
	}
	
	public String getPassWord(){
		return sp.getString("pwd", "");
	}
	
	public void setPassWord(String pwd){
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("pwd",pwd);
		editor.commit();
	}
	
	public void setPhone(String phone){
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("phone",phone);
		editor.commit();
	}

	public void setPhoneAndPassWord(String phone,String pwd){
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("phone",phone);
		editor.putString("pwd",pwd);
		editor.commit();
	}
	
	private void request(String phone, String pwd,Dialog dialog) {
		// The pair is committed before the request, so a rejected login still replaces the stored
		// values.
		final SharedPreferences.Editor editor=sp.edit();
		editor.putString("phone",phone);
		editor.putString("pwd",pwd);
		editor.commit();

		String url = "http://www.shop.example/app/user_login";
		Map<String, String> params = new HashMap<String,String>();
		params.put("user.phone", phone);
		params.put("user.pwd", pwd);
		try {
			params.put("user.version", Utils.getVersionName(act));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		params.put("user.type", "android");
		params.put("user.sysversion", "Android "+android.os.Build.VERSION.RELEASE);
		params.put("user.pushid", JPushInterface.getRegistrationID(act));
		// AQuery shows the dialog while the request runs and dismisses it afterwards.
		act.aq.progress(dialog).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject jsonObj,
					AjaxStatus status) {
				// A null object means no JSON came back; it is reported with the same fixed
				// message that toast_net_error shows.
				if(jsonObj ==null){
					if(listener!=null){
						listener.onFailure("未连接服务");
					}
				}else{
						try {
							// Both code and msg must be present even on success; a missing one
							// throws JSONException, which is only printed, so the listener hears
							// nothing.
							String code = jsonObj.getString("code");
							String msg=jsonObj.getString("msg");
							if("1".equals(code)){
								
								JSONObject userJson = jsonObj.getJSONObject("result");
								Gson userGson = new Gson();
								act.app.user=userGson.fromJson(userJson.toString(), User.class);
								if(listener!=null){
									listener.onSuccess(userJson);
								}
							}else{
								if(listener!=null){
									listener.onFailure(msg);
								}
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}
			
		});
	}
	
	public TempLogin setOnLoginListener(OnLoginListener listener){
		this.listener=listener;
		return self();
	}
	
	public interface OnLoginListener{
		public void onSuccess(JSONObject result);
		
		public void onFailure(String msg);
	}
}
