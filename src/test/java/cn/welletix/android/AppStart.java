package cn.welletix.android;

import android.widget.TextView;

import cn.welletix.android.act.ActHome;

import com.telleria.template.TempWelcom;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the host (Robolectric) launches TempWelcom, the splash hands over to ActHome, and the
 * texts the home screen shows are printed. Run by the README's start command, not by `mvn test`.
 */
public class AppStart extends ShopHarness {

	@Test
	public void start() {
		// setup() runs create, start and resume, so the splash begins its handover.
		TempWelcom welcome = Robolectric.buildActivity(TempWelcom.class).setup().get();
		waitFor(welcome::isFinishing);
		ActHome home = follow(welcome, ActHome.class);
		// The city text fills only once start data has arrived, so home is loaded before printing.
		waitFor(() -> ((TextView) home.findViewById(R.id.city)).getText().length() > 0);
		System.out.println("==== " + home.getString(R.string.app_name) + " ====");
		for (String text : texts(home.getWindow().getDecorView())) {
			System.out.println(text);
		}
	}
}
