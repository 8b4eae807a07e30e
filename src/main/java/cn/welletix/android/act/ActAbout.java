/*
 * Shows the about screen: init fills in the app version and the service phone number, and the only
 * view given a click listener, the button, dials that number through onClick.
 */
package cn.welletix.android.act;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import cn.welletix.android.R;

import com.telleria.template.TempBaseActivity;
import com.telleria.util.Utils;

/**
 * 关于我们
 */
public class ActAbout extends TempBaseActivity implements View.OnClickListener {

	@Override
	protected void init(Bundle state) {

		loadMainUI(R.layout.hmj_act_about);

		title("关于我们");

		// If the version lookup fails, the stack trace is logged and the version text stays unset.
		try {
			aq.id(R.id.hmj_about_appvers).text(
					"当前版本 v" + Utils.getVersionName(this));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		aq.id(R.id.hmj_about_phone).text("客服热线：" + getString(R.string.service_phone));
		aq.id(R.id.hmj_about_btn1).clicked(this);

	}

	@Override
	public void onClick(View v) {
		Utils.call(this, getString(R.string.service_phone));
	}


}
