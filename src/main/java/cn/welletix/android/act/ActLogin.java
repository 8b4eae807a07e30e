/*
 * Login screen: checks that the phone and password fields aren't empty and hands them to a
 * TempLogin that reports back to this activity. onResume refills both fields from the TempLogin,
 * attaches the keyboard Go action, and logs in at once when ActRegist.isRegist is set. Success
 * closes the screen; failure toasts the message.
 */
package cn.welletix.android.act;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.welletix.android.R;

import com.telleria.template.TempBaseActivity;
import com.telleria.template.TempLogin;
import com.telleria.util.Utils;

import org.json.JSONObject;

public class ActLogin extends TempBaseActivity implements View.OnClickListener,TempLogin.OnLoginListener{
	
	private TempLogin login;
	
	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_login);
		title("登录");
		aq.id(R.id.hmj_login_btn).clicked(this);
		aq.id(R.id.hmj_login_regist).clicked(this);
		aq.id(R.id.hmj_login_findpwd).clicked(this);
		login = new TempLogin(this);
		login.setOnLoginListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.hmj_login_btn://登录
				ckeckLoginInfo();
			break;
			case R.id.hmj_login_regist:
				skipPage(ActRegist.class);
			break;
			case R.id.hmj_login_findpwd:
				skipPage(ActFindPwd.class);
			break;

			default:
			break;
		}
	}
	
	/**
	 * The phone is checked before the password, so at most one toast shows.
	 */
	private void ckeckLoginInfo(){
		String name = aq.id(R.id.hmj_login_account).getText().toString();
		String pwd = aq.id(R.id.hmj_login_pwd).getText().toString();
		if("".equals(name)){
			toast("请输入手机号");
		}else if("".equals(pwd)){
			toast("请输入密码");
		}else{
			login.login(name, pwd, Utils.createLoadingDialog(this));
		}
	}
	/**
	 * Only the Go action is handled: the keyboard is hidden and the same check as the login button
	 * runs; true marks the event consumed.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {  
        
        @Override  
        public boolean onEditorAction(TextView tv, int actionId, KeyEvent ke) {  
            boolean result = false;  
            if(actionId == EditorInfo.IME_ACTION_GO){  
                result = true;  
                //隐藏键盘  
                InputMethodManager imm = (InputMethodManager) tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                if (imm.isActive()) {  
                    imm.hideSoftInputFromWindow(tv.getApplicationWindowToken(),0);  
                }  
                ckeckLoginInfo();
            }  
            return result;  
        }
    };
	@Override
	protected void onResume() {
		super.onResume();
		aq.id(R.id.hmj_login_account).text(login.getPhone());
		aq.id(R.id.hmj_login_pwd).text(login.getPassWord());
		aq.id(R.id.hmj_login_pwd).getEditText().setOnEditorActionListener(onEditorActionListener);
		
		// The flag is cleared first so a later resume doesn't log in again.
		if(ActRegist.isRegist){
			//如果在注册页面， 点击登录按钮， 直接执行登录操作
			ActRegist.isRegist = false;
			login.login(Utils.createLoadingDialog(this));
		}
		
	}
	@Override
	public void onSuccess(JSONObject jsonObj) {
		toast("登录成功");
		finish();
	}
	@Override
	public void onFailure(String errorMsg) {
		toast(errorMsg);
	}
}
