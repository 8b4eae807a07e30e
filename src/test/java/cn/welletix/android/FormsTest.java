/*
 * Checks the seller registration and feedback forms, plus two simple navigations. Each form
 * rejects empty input with a toast. It then submits and answers with an AlertDialog, whose text is
 * read from the standard android.R.id.message view.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import cn.welletix.android.act.ActDetails;
import cn.welletix.android.act.ActFeedback;
import cn.welletix.android.act.ActGuide;
import cn.welletix.android.act.ActImages;
import cn.welletix.android.act.ActRegistSeller;

import org.junit.Test;

public class FormsTest extends ShopHarness {

	private String dialogMessage() {
		return ((TextView) lastDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void sellerRegistrationChecksFourFieldsSubmitsAndConfirms() {
		ActRegistSeller seller = launch(ActRegistSeller.class);
		assertEquals("商家入驻", text(seller, R.id.temp_title));
		String[] fields = { "京城红木馆", "北京市朝阳区", "王五", "13900000000" };
		int[] ids = { R.id.hmj_rseller_name, R.id.hmj_rseller_addr, R.id.hmj_rseller_cnet_name, R.id.hmj_rseller_cnet };
		String[] asks = { "请输入商家名", "请输入商家地址", "请输入联系人", "请输入联系方式" };
		// Each pass clicks while the i-th field is still empty, expects its prompt, then fills it.
		// This proves the order name, address, contact, phone.
		for (int i = 0; i < ids.length; i++) {
			click(seller, R.id.hmj_rseller_btn);
			assertEquals(asks[i], toast());
			type(seller, ids[i], fields[i]);
		}
		click(seller, R.id.hmj_rseller_btn);
		// Waits until the latest dialog is the support AlertDialog that carries the result.
		waitFor(() -> lastDialog() instanceof android.support.v7.app.AlertDialog);
		assertEquals("数据提交成功，请等待审核！", dialogMessage());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming dismisses the dialog.
		assertFalse(lastDialog().isShowing());
	}

	@Test
	public void feedbackChecksTheTextSubmitsThanksAndCloses() {
		ActFeedback feedback = launch(ActFeedback.class);
		click(feedback, R.id.hmj_fb_btn);
		assertEquals("请输入您的宝贵意见", toast());
		type(feedback, R.id.hmj_fb_cont, "希望多些黄花梨家具");
		click(feedback, R.id.hmj_fb_btn);
		waitFor(() -> lastDialog() instanceof android.support.v7.app.AlertDialog);
		assertEquals("提交成功，感谢您的宝贵意见！", dialogMessage());
		// The feedback screen stays open until the dialog is confirmed, and only then finishes.
		assertFalse(feedback.isFinishing());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void guideOpensAndTheDetailsImagesRowOpensImages() {
		assertEquals("红木集", text(launch(ActGuide.class), R.id.temp_title));
		ActDetails details = launch(ActDetails.class, "id", "1");
		click(details, R.id.item_details_img_btn);
		assertEquals("图文详情", text(follow(details, ActImages.class), R.id.temp_title));
	}
}
