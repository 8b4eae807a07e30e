/*
 * Collects a merchant's name, address, contact person and contact method, checks that none is
 * empty, and posts them as a registration request. The click handler on the submit button does the
 * checks and hands the four values to submit. The request callback then shows a confirmation
 * dialog on success, or the server's message otherwise.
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

public class ActRegistSeller extends TempBaseActivity  implements View.OnClickListener{

	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_regist_seller);
		title("商家入驻");
		aq.id(R.id.hmj_rseller_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		String name = aq.id(R.id.hmj_rseller_name).getText().toString();
		String addr = aq.id(R.id.hmj_rseller_addr).getText().toString();
		String cnet_name = aq.id(R.id.hmj_rseller_cnet_name).getText().toString();
		String cnet = aq.id(R.id.hmj_rseller_cnet).getText().toString();
		// Checks run in form order and stop at the first empty field, so only one prompt appears
		// per tap; whitespace-only input passes because isEmpty tests only for null or zero
		// length.
		if(TextUtils.isEmpty(name)) toast("请输入商家名");
		else if (TextUtils.isEmpty(addr)) toast("请输入商家地址");
		else if (TextUtils.isEmpty(cnet_name)) toast("请输入联系人");
		else if (TextUtils.isEmpty(cnet)) toast("请输入联系方式");
		else submit(name, addr, cnet_name, cnet);
	}
	
	private void submit(String name, String addr, String cnet_name, String cnet){
		String url = "http://www.shop.example/api/storeSettled_insert";
		Map<String, String> params = new HashMap<String, String>();
		params.put("storeSettled.name", name);
		params.put("storeSettled.addr", addr);
		// The contact method (cnet) is sent under the phone key and the contact name (cnet_name)
		// under the contacts key.
		params.put("storeSettled.phone", cnet);
		params.put("storeSettled.contacts", cnet_name);
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// A null object means no parseable JSON came back, which is reported as a network
				// error.
				if(object == null){
					toast_net_error();
				}else{
					try {
						// Both code and msg must exist, even on success; a missing one throws, and
						// the exception is only printed, so the user sees nothing.
						String code = object.getString("code");
						String msg = object.getString("msg");
						if("1".equals(code)){
							AlertDialog alert = new AlertDialog.Builder(ActRegistSeller.this).setTitle("提示").setMessage("数据提交成功，请等待审核！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
							alert.show();
						}else{
							toast(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
