/*
 * Does nothing in init and returns false from getSupportSlide.
 */
package cn.welletix.android.act;

import android.os.Bundle;

import com.telleria.template.TempBaseActivity;

public class ActGuide extends TempBaseActivity {

	@Override
	public boolean getSupportSlide() {
		return false;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
	}
}
