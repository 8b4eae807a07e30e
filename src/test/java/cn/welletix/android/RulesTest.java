/*
 * Checks two Utils rules directly, without launching a screen: how a JSON object becomes a map,
 * and how an image view is sized to a bitmap.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telleria.util.Utils;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** How server values reach the screens, and image sizes. */
public class RulesTest extends ShopHarness {

	@Test
	public void jsonObjectsAndArraysStayAsTheyAreOtherValuesBecomeStrings() throws Exception {
		JSONObject json = new JSONObject("{\"id\":7,\"price\":16000.5,\"hot\":true,\"name\":\"圈椅\",\"store\":{\"id\":\"1\"},\"imgs\":[\"a.jpg\"]}");
		// Numbers and booleans come back as their string form, for example 16000.5 as "16000.5".
		// The nested object and array are the very instances held in the JSON.
		Map<String, Object> map = Utils.createMapFromJsonObject(json);
		assertEquals(6, map.size());
		assertEquals("7", map.get("id"));
		assertEquals("16000.5", map.get("price"));
		assertEquals("true", map.get("hot"));
		assertEquals("圈椅", map.get("name"));
		assertSame(json.get("store"), map.get("store"));
		assertSame(json.get("imgs"), map.get("imgs"));
	}

	@Test
	public void anImageKeepsItsWidthAndTakesTheBitmapsProportions() {
		ImageView image = new ImageView(app());
		image.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
		// A 300x200 bitmap at width 150 gives height 150 × 200 / 300 = 100. With a null bitmap the
		// width stays at 150 rather than taking 600.
		Utils.setImageWHWithBitmap(image, Bitmap.createBitmap(300, 200, Bitmap.Config.RGB_565), 150);
		assertEquals(150, image.getLayoutParams().width);
		assertEquals(100, image.getLayoutParams().height);
		Utils.setImageWHWithBitmap(image, null, 600);
		assertEquals(150, image.getLayoutParams().width);
	}
}
