/*
 * Shows the image-and-text detail screen: loads its layout and sets the title.
 */
package cn.welletix.android.act;

import android.os.Bundle;

import cn.welletix.android.R;

import com.telleria.template.TempBaseActivity;

public class ActImages extends TempBaseActivity{

	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_imgaes);
		title("图文详情");
	}
	
}
