/*
 * Tests the splash screen and leaving the app with back. exits() turns System.exit into a
 * SecurityException, so the test can tell whether an exit happened and the test run keeps going.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.welletix.android.act.ActHome;

import com.telleria.template.TempWelcom;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ShopHarness {

	@Test
	public void theSplashOpensHomeAfterItsWaitAndCloses() {
		TempWelcom welcome = Robolectric.buildActivity(TempWelcom.class).setup().get();
		idle();
		assertFalse(welcome.isFinishing());
		waitFor(welcome::isFinishing);
		follow(welcome, ActHome.class);
	}

	@Test
	public void backOnTheSplashExits() {
		TempWelcom welcome = Robolectric.buildActivity(TempWelcom.class).setup().get();
		assertTrue(exits(welcome::onBackPressed));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void backTwiceWithinTwoSecondsOnHomeClosesEveryActivity() throws Exception {
		ActHome home = launch(ActHome.class);
		ActHome other = launch(ActHome.class);
		// The first back only shows the press-again toast. After more than two seconds that press
		// has expired, so the next back counts as a first press again. The third back, right after
		// it, exits with status 0 and finishes both home activities.
		assertFalse(exits(home::onBackPressed));
		assertEquals("再按一次退出", toast());
		Thread.sleep(2100);
		assertFalse(exits(home::onBackPressed));
		assertFalse(home.isFinishing());
		assertTrue(exits(home::onBackPressed));
		assertTrue(home.isFinishing() && other.isFinishing());
	}
}
