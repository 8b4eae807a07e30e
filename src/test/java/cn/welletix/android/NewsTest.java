/*
 * Tests the news tab of ActHome and the ActWebView page that shows an article, run through
 * ShopHarness against its shop server. The first test pages a list to its end, refreshes it and
 * opens an article from it. The second checks that back first steps through the page's own history
 * and only then closes the screen.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.welletix.android.act.ActHome;
import cn.welletix.android.act.ActWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class NewsTest extends ShopHarness {

	@Test
	public void theNewsTabPagesRefreshesAndOpensAnArticle() {
		ActHome home = launch(ActHome.class);
		click(home, R.id.hmj_home_footer_menu3);
		// The first page holds 15 items. One scroll to the end loads a 16th, and a second scroll
		// finds nothing more, which the app reports with a toast.
		waitFor(() -> itemCount(home, R.id.recyclerView) == 15);
		assertEquals("红木家具保养要点", text(item(home, R.id.recyclerView, 0), R.id.item_news_title));
		scrollToEnd(home, R.id.recyclerView);
		waitFor(() -> itemCount(home, R.id.recyclerView) == 16);
		scrollToEnd(home, R.id.recyclerView);
		waitForToast("暂无更多数据");
		// The SwipeRefreshLayout is the list's parent view, and refreshing drops the list back to
		// the first page of 15.
		pull((View) home.findViewById(R.id.recyclerView).getParent());
		waitFor(() -> itemCount(home, R.id.recyclerView) == 15);
		item(home, R.id.recyclerView, 1).findViewById(R.id.item_news_click).performClick();
		ActWebView web = follow(home, ActWebView.class);
		assertEquals("资讯", text(web, R.id.temp_title));
		assertEquals("http://www.shop.example/app/news/2.html", web.getIntent().getStringExtra("url"));
	}

	@Test
	public void theWebPageLoadsTheUrlAndBackGoesBackInThePageFirst() {
		ActWebView web = launch(ActWebView.class, "title", "关于红木", "url", "http://www.shop.example/app/news/1.html");
		assertEquals("关于红木", text(web, R.id.temp_title));
		WebView page = (WebView) ((ViewGroup) view(web, R.id.webview_layout)).getChildAt(0);
		ShadowWebView shadow = shadowOf(page);
		assertEquals("http://www.shop.example/app/news/1.html", shadow.getLastLoadedUrl());
		// When the shadow reports history, back calls goBack once and the activity stays open.
		// When it reports none, back finishes the activity.
		shadow.setCanGoBack(true);
		web.onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(web.isFinishing());
		shadow.setCanGoBack(false);
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}
}
