package cn.welletix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.welletix.android.act.ActChoiceImage;
import cn.welletix.android.act.ActPub;
import cn.welletix.android.act.ActRegist;

import com.google.gson.Gson;
import com.telleria.app.WJYApplication;
import com.telleria.vo.User;
import com.umeng.update.UmengUpdateAgent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Permission;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

/** Starts the replacement shop server and drives the app's screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopHarness {
	/** what the process printed, for the SMS codes the shop's gateway prints */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static int phones = 0;

	static {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public synchronized void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				printed.write(b, off, len);
			}
		}, true));
	}

	@Before
	public void startShop() throws Exception {
		ShopServer.start();
		// each test starts the app anew: its flags between screens start unset
		ActPub.isPub = false;
		ActRegist.isRegist = false;
		ActChoiceImage.defaultBitmap = null;
		UmengUpdateAgent.setUpdateListener(null);
		up();
	}

	/** Has the shop answer the action with a server error, until up() or the next test. */
	protected static void down(String action) {
		System.setProperty("shop.down", action);
	}

	protected static void up() {
		System.clearProperty("shop.down");
	}

	protected WJYApplication app() {
		return (WJYApplication) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper, letting a little app time pass, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** Runs what the main thread has due, and the next frame's layout. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	protected <T extends Activity> T launch(Class<T> cls, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity the given one started last, as the host would. */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("nothing started", intent != null);
		assertTrue(intent.getComponent().getClassName(), cls.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Pulls the list down to refresh it: what SwipeRefreshLayout calls once the pull's animation ends. */
	protected void pull(View swipeRefreshLayout) {
		try {
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout) swipeRefreshLayout).setRefreshing(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefreshLayout)).onRefresh();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T view(Activity act, int id) {
		return (T) act.findViewById(id);
	}

	/** The view of a list's item, once the list has laid it out. */
	protected View item(Activity act, int listId, int position) {
		RecyclerView list = view(act, listId);
		list.scrollToPosition(position);
		waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Scrolls the list to its end, as a user's swipe does. */
	protected void scrollToEnd(Activity act, int listId) {
		RecyclerView list = view(act, listId);
		list.scrollBy(0, -1);
		list.scrollBy(0, 100000);
		idle();
	}

	protected int itemCount(Activity act, int listId) {
		return ((RecyclerView) view(act, listId)).getAdapter().getItemCount();
	}

	protected String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	protected void type(Activity act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	/** The keyboard's action key (search, go) on a text field. */
	protected void editorAction(Activity act, int id, int action) {
		((TextView) act.findViewById(id)).onEditorAction(action);
	}

	protected void click(Activity act, int id) {
		act.findViewById(id).performClick();
		idle();
	}

	/** The text of the app's last CToast, "" when none was shown. */
	protected String toast() {
		if (ShadowToast.getLatestToast() == null) {
			return "";
		}
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast)).getText().toString();
	}

	protected void waitForToast(String text) {
		waitFor(() -> text.equals(toast()));
	}

	/** Runs the action and tells whether it ended the process, as WJYApplication.exit() does. */
	protected boolean exits(Runnable action) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			return "exit 0".equals(e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
	}

	/** Clicks a button of the last dialog shown. */
	protected void dialogButton(int which) {
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		idle();
	}

	protected Dialog lastDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Every shown, non-empty text under the view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	// ---- the shop's own answers, for setting up and checking what it holds ----

	protected static JSONObject api(String action, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("http://www.shop.example/app/" + action).openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A phone number no test has used yet. */
	protected static synchronized String newPhone() {
		return String.format("139%08d", (int) (System.nanoTime() % 10000000) * 10 + phones++ % 10);
	}

	/** The last code the shop's SMS gateway printed for the phone. */
	protected static String smsCode(String phone) {
		Matcher m = Pattern.compile("SMS to " + phone + ": (\\d{6})").matcher(printed.toString());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** Registers a new user with the shop and returns its phone; the password is "123456". */
	protected static String registeredPhone() throws Exception {
		String phone = newPhone();
		api("user_getCode", "user.phone", phone);
		api("user_registered", "user.phone", phone, "user.name", "测试用户", "user.pwd", "123456", "code", smsCode(phone));
		return phone;
	}

	/** Logs a new user in, as TempLogin leaves it, and returns it. */
	protected User loggedIn() throws Exception {
		JSONObject answer = api("user_login", "user.phone", registeredPhone(), "user.pwd", "123456");
		app().user = new Gson().fromJson(answer.getJSONObject("result").toString(), User.class);
		return app().user;
	}
}
