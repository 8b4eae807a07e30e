/*
 * Opens a map app on the coordinates passed in the "latlng" extra, then finishes itself.
 */
package cn.welletix.android.act;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telleria.template.TempBaseActivity;

/**
 * 地图路线导航：把商家经纬度交给地图应用
 */
public class ActMap extends TempBaseActivity {

	@Override
	protected void init(Bundle savedInstanceState) {
		String latlng = getIntent().getStringExtra("latlng");
		// The same text is both the point and the query, e.g. geo:39.9,116.4?q=39.9,116.4.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latlng + "?q=" + latlng)));
		finish();
	}
}
