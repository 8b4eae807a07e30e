/*
 * Collects feedback text and an optional contact, posts both to the feedback endpoint, and on
 * success shows a dialog that closes the screen when dismissed. A null response shows the network
 * error toast, and a non-"1" code shows the server's msg.
 */
package cn.welletix.android.act;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import cn.welletix.android.R;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telleria.template.TempBaseActivity;
import com.telleria.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActFeedback extends TempBaseActivity implements View.OnClickListener {

	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_feedback);
		title("意见反馈");
		aq.id(R.id.hmj_fb_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		String cont = aq.id(R.id.hmj_fb_cont).getText().toString();
		String connect = aq.id(R.id.hmj_fb_connect).getText().toString();
		// Only the feedback text is required; the contact field may be empty and is sent as typed.
		if (TextUtils.isEmpty(cont)) {
			toast("请输入您的宝贵意见");
		} else {
			submit(cont, connect);
		}

	}

	private void submit(String cont, String connect) {
		String url = "http://www.shop.example/app/feedback_insert";
		Map<String, String> params = new HashMap<String, String>();
		params.put("feedback.cont", cont);
		params.put("feedback.phone", connect);

		aq.progress(Utils.createLoadingDialog(this)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if (!"1".equals(code)) {
							toast(msg);
						} else {
							AlertDialog alertDialog = new AlertDialog.Builder(ActFeedback.this).setTitle("提示").setMessage("提交成功，感谢您的宝贵意见！").setPositiveButton("确定", null).create();
							// A dismiss listener rather than a button listener, so the OK button
							// and any other dismissal both finish the activity.
							alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
							alertDialog.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
