/*
 * Tests publishing goods through ActPub and picking pictures through ActChoiceImage, driven by
 * ShopHarness against the shop server. Before each test, storage is mounted and MediaProvider is
 * registered under the MediaStore authority, so the app's media lookups reach it. picture() writes
 * real JPEG files to external storage, and choose() hands them back as ActChoiceImage's result.
 * The tests cover a full publish read back from the server, the order of the form checks, repeated
 * viewing of one picture, and the chooser's camera, gallery, rotate, crop-history and save steps.
 */
package cn.welletix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.welletix.android.act.ActChoiceImage;
import cn.welletix.android.act.ActPub;

import com.telleria.vo.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class PublishTest extends ShopHarness {

	/** The device's media store: it names a scanned file and finds a picked picture's file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Set before a gallery pick. query puts its path in the DATA column, so it must be
		 * non-null before any query reaches this provider or getPath throws NullPointerException.
		 */
		static File picked;

		/**
		 * Whatever the method and argument, answers with the same content Uri under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * Ignores the Uri, projection and selection: every query gets a one-row cursor whose DATA
		 * column holds picked's path.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked.getPath() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage reported as mounted, paths under getExternalStorageDirectory can be
		// written. The provider is registered again for each test.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Creates the parent directories first, so nested names such as "hmj/crop/hmj_1.jpg" work. The
	 * file holds a 600x400 bitmap compressed as JPEG at quality 80, real bytes that a test can
	 * later compare.
	 */
	private File picture(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		return file;
	}

	/**
	 * Gives the shadow LocationManager a GPS fix stamped with the current time, so the next tap on
	 * the locate button can find a location.
	 */
	private void located(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Picks a picture as ActChoiceImage hands it back. */
	private void choose(ActPub pub, int view, File picture) {
		// The add button must start ActChoiceImage with "hmj/crop" as the save path. The result
		// then returns OK with the picture's path, as the finished chooser would.
		click(pub, view);
		Intent choice = shadowOf(pub).getNextStartedActivity();
		assertEquals(ActChoiceImage.class.getName(), choice.getComponent().getClassName());
		assertEquals("hmj/crop", choice.getStringExtra("shouldSaveImagePath"));
		shadowOf(pub).receiveResult(choice, ActChoiceImage.OK, new Intent().putExtra(ActChoiceImage.PATH, picture.getPath()));
	}

	/**
	 * Types every field, empty ones included, and then taps publish, so each call checks the whole
	 * form again.
	 */
	private void fill(ActPub pub, String name, String price, String discount, String phone, String addr, String ind) {
		type(pub, R.id.hmj_pub_name, name);
		type(pub, R.id.hmj_pub_price, price);
		type(pub, R.id.hmj_pub_ori_price, discount);
		type(pub, R.id.hmj_pub_phone, phone);
		type(pub, R.id.hmj_pub_addr, addr);
		type(pub, R.id.hmj_pub_ind, ind);
		click(pub, R.id.hmj_pub_btn);
	}

	@Test
	public void publishLocatesAddsImagesAndSubmitsTheGoods() throws Exception {
		User user = loggedIn();
		ActPub pub = launch(ActPub.class);
		AppCompatSpinner types = view(pub, R.id.hmj_pub_type);
		// The type spinner fills from the server; the test waits until it holds 3 entries before
		// selecting position 1.
		waitFor(() -> types.getCount() == 3);
		types.setSelection(1);
		// Before any fix is simulated, locating fails with a toast. After located(...), the same
		// button succeeds.
		click(pub, R.id.hmj_pub_locbtn);
		waitForToast("定位失败");
		located(39.9, 116.4);
		click(pub, R.id.hmj_pub_locbtn);
		waitForToast("定位成功");

		LinearLayout images = view(pub, R.id.hmj_pub_img_layout);
		choose(pub, R.id.hmj_pub_add_btn, picture("a.jpg"));
		File second = picture("b.jpg");
		choose(pub, R.id.hmj_pub_add_btn, second);
		assertEquals(2, images.getChildCount());
		// Long-clicking the first image and confirming the dialog removes it from the layout and
		// deletes a.jpg from storage.
		images.getChildAt(0).performLongClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, images.getChildCount());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "a.jpg").exists());
		File replacement = picture("c.jpg");
		// Tapping the remaining image reopens the chooser. Its result replaces that image in
		// place, so the count stays at 1.
		images.getChildAt(0).performClick();
		shadowOf(pub).receiveResult(shadowOf(pub).getNextStartedActivity(), ActChoiceImage.OK, new Intent().putExtra(ActChoiceImage.PATH, replacement.getPath()));
		assertEquals(1, images.getChildCount());

		fill(pub, "花梨圈椅", "100", "8", "13900000000", "北京市红木街", "一对圈椅");
		// Submitting shows a support-library AlertDialog. Confirming it finishes ActPub and sets
		// ActPub.isPub, which the harness resets before each test.
		waitFor(() -> lastDialog() instanceof android.support.v7.app.AlertDialog && lastDialog().isShowing());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pub.isFinishing());
		assertTrue(ActPub.isPub);
		// Reads the new goods back by the user's store. Price 100 with discount 8 comes back as
		// price 80, and spinner position 1 comes back as materials type 82.
		JSONObject goods = api("goods_pageByUserId", "store.userId", user.getId(), "pageNum", "1", "pageSize", "15").getJSONArray("result").getJSONObject(0);
		assertEquals("花梨圈椅", goods.getString("name"));
		assertEquals("80", goods.getString("price"));
		assertEquals("82", goods.getString("materialsTypeId"));
		assertEquals(1, goods.getJSONArray("imgs").length());
		// The single stored image must match c.jpg byte for byte. c.jpg replaced b.jpg, and a.jpg
		// was deleted.
		try (InputStream in = new URL("http://www.shop.example/app/" + goods.getJSONArray("imgs").getString(0)).openStream()) {
			assertArrayEquals(Files.readAllBytes(replacement.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void publishChecksEveryFieldInOrder() throws Exception {
		loggedIn();
		ActPub pub = launch(ActPub.class);
		// Each fill leaves one field empty in turn, and the toast shows the check order: name,
		// price, discount, phone, address, location, at least one image, then description.
		fill(pub, "", "100", "8", "139", "北京", "介绍");
		assertEquals("请输入商品名称", toast());
		fill(pub, "椅子", "", "8", "139", "北京", "介绍");
		assertEquals("请输入商品价格", toast());
		fill(pub, "椅子", "100", "", "139", "北京", "介绍");
		assertEquals("请输入商品折扣", toast());
		fill(pub, "椅子", "100", "8", "", "北京", "介绍");
		assertEquals("请输入联系电话", toast());
		fill(pub, "椅子", "100", "8", "139", "", "介绍");
		assertEquals("请输入店铺地址", toast());
		fill(pub, "椅子", "100", "8", "139", "北京", "");
		// The description is already empty here, yet the location message appears. So location,
		// and after it the image check, run before the description check.
		assertEquals("请点击“开始定位”按钮获取经纬度", toast());
		located(31.2, 121.4);
		click(pub, R.id.hmj_pub_locbtn);
		waitForToast("定位成功");
		fill(pub, "椅子", "100", "8", "139", "北京", "");
		assertEquals("至少选择一张图片", toast());
		choose(pub, R.id.hmj_pub_add_btn, picture("d.jpg"));
		fill(pub, "椅子", "100", "8", "139", "北京", "");
		assertEquals("请输入商品介绍", toast());
	}

	@Test
	public void aTappedImageOpensInTheChooserEachTime() throws Exception {
		loggedIn();
		ActPub pub = launch(ActPub.class);
		choose(pub, R.id.hmj_pub_add_btn, picture("e.jpg"));
		View image = ((LinearLayout) view(pub, R.id.hmj_pub_img_layout)).getChildAt(0);
		for (int i = 0; i < 2; i++) {
			image.performClick();
			// Each tap starts a new ActChoiceImage, which is built here and torn down through
			// destroy. The shown bitmap must not be recycled, either in the chooser or in ActPub's
			// thumbnail after both rounds.
			ActivityController<ActChoiceImage> choice = Robolectric.buildActivity(ActChoiceImage.class, shadowOf(pub).getNextStartedActivity()).setup();
			ImageView shown = choice.get().findViewById(R.id.ImageView_image);
			assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
			choice.get().onBackPressed();
			choice.pause().stop().destroy();
		}
		assertFalse(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void choosingAnImageTakesAPhotoRotatesCropsWithHistoryAndSavesIt() throws Exception {
		// The chooser is opened with a save folder, a file name and a free aspect ratio.
		// shouldResultActivity is a static field, so it is set before the activity is built.
		Intent intent = new Intent(app(), ActChoiceImage.class).putExtra("shape", 3).putExtra("shouldSaveImagePath", "hmj/crop")
				.putExtra("crop_image_name", "hmj_1.jpg").putExtra("crop_image_fixed_aspect_ratio", false);
		ActChoiceImage.shouldResultActivity = ActPub.class;
		ActChoiceImage choice = Robolectric.buildActivity(ActChoiceImage.class, intent).setup().get();
		// The dialog's first option starts the camera with EXTRA_OUTPUT. The test writes a JPEG at
		// hmj/crop/hmj_1.jpg itself before returning RESULT_OK.
		lastDialog().findViewById(R.id.llDialogTake1).performClick();
		Intent camera = shadowOf(choice).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
		picture("hmj/crop/hmj_1.jpg");
		shadowOf(choice).receiveResult(camera, ActChoiceImage.RESULT_OK, new Intent());
		// Idling lets the camera result be handled before the crop. One crop adds one history
		// entry.
		idle();
		click(choice, R.id.crop);
		LinearLayout history = view(choice, R.id.historyImgs);
		assertEquals(1, history.getChildCount());

		// picked decides which file the gallery's content Uri resolves to. The newly picked
		// picture clears the history and hides the history line.
		MediaProvider.picked = picture("gallery.jpg");
		click(choice, R.id.choice);
		lastDialog().findViewById(R.id.llDialogTake2).performClick();
		Intent gallery = shadowOf(choice).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(choice).receiveResult(gallery, ActChoiceImage.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		assertEquals(0, history.getChildCount());
		assertFalse(choice.findViewById(R.id.historyLine).isShown());

		// A rotate and two crops give two history entries, and the newest, at index 1, is
		// disabled. Tapping entry 0 disables it instead and enables entry 1 again.
		click(choice, R.id.rotate);
		click(choice, R.id.crop);
		click(choice, R.id.crop);
		assertEquals(2, history.getChildCount());
		assertTrue(choice.findViewById(R.id.historyLine).isShown());
		assertFalse(history.getChildAt(1).isEnabled());
		history.getChildAt(0).performClick();
		assertFalse(history.getChildAt(0).isEnabled());
		assertTrue(history.getChildAt(1).isEnabled());

		// Complete finishes with ActChoiceImage.OK and a PATH extra naming a non-empty file called
		// hmj_1.jpg.
		click(choice, R.id.complete);
		waitFor(choice::isFinishing);
		assertEquals(ActChoiceImage.OK, shadowOf(choice).getResultCode());
		File saved = new File(shadowOf(choice).getResultIntent().getStringExtra(ActChoiceImage.PATH));
		assertEquals("hmj_1.jpg", saved.getName());
		assertTrue(saved.length() > 0);
	}
}
