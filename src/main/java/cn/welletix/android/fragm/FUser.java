/*
 * Drives the user tab: init binds eight buttons found by the resource names hmj_user_btn0 to
 * hmj_user_btn7, tagging each with its index so onClick can dispatch on the tag. The header
 * follows app.user and is re-read in onResume and after a confirmed logout. A logged-in user gets
 * an avatar, a name and a logout label; otherwise the default greeting and a login label appear.
 * Tags 1 to 3 redirect to ActLogin when no user is set, tag 0 opens login or asks to confirm
 * logout, and tag 6 runs a manual update check through UmengUpdateAgent.
 */
package cn.welletix.android.fragm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.welletix.android.R;
import cn.welletix.android.act.ActAbout;
import cn.welletix.android.act.ActConllectionCommodity;
import cn.welletix.android.act.ActConllectionSeller;
import cn.welletix.android.act.ActFeedback;
import cn.welletix.android.act.ActLogin;
import cn.welletix.android.act.ActMyCommodity;
import cn.welletix.android.act.ActRegistSeller;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.telleria.template.TempFragment;
import com.telleria.util.Utils;

/**
 * 我的
 * 
 */
public class FUser extends TempFragment implements View.OnClickListener {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		containerView = inflater.inflate(R.layout.hmj_f_user, null);
		return containerView;
	}
	
	@Override
	protected void init() {
		
		// Ids are looked up by name at runtime, and the tag i is the value onClick switches on, so
		// the number in each resource name must match its case below.
		for(int i = 0; i < 8; i++) {
			
			int resId = getResources().getIdentifier("hmj_user_btn" + i, "id", getAct().getPackageName());
			aq.id(resId).tag(i).clicked(this);
		}
		
		try {
			
			// A NameNotFoundException only leaves the version label unchanged; the trace is
			// printed.
			aq.id(R.id.hmj_user_version).text("v" + Utils.getVersionName(getAct()));
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from onResume and after a logout is confirmed, so the header matches app.user each
	 * time the tab is shown.
	 */
	public void initThisData() {

		if(app.user != null) {

			aq.id(R.id.hmj_user_logo).visible();
			
			// The avatar is loaded only for a non-empty image path appended to the base address;
			// otherwise the view keeps its current picture.
			if(!TextUtils.isEmpty(app.user.getImg())) {
				
				String logoUrl = "http://www.shop.example/app/" + app.user.getImg();
				ImageLoader.getInstance().displayImage(logoUrl, aq.id(R.id.hmj_user_logo).getImageView());
			}
			
			aq.id(R.id.hmj_user_text).text(app.user.getName());
			aq.id(R.id.hmj_user_loginbtn_text).text("注销");
		} else {
			
			aq.id(R.id.hmj_user_logo).gone();
			// Resets the picture so a later login without an image path does not show the previous
			// user's avatar.
			aq.id(R.id.hmj_user_logo).image(R.mipmap.about);
			
			aq.id(R.id.hmj_user_text).text("欢迎来到红木集");
			aq.id(R.id.hmj_user_loginbtn_text).text("登录");
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		initThisData();
	}
	
	@Override
	public void onClick(View v) {
		
		// Buttons 1-3 need a logged-in user
		switch ((Integer)v.getTag()) {
		// Guard switch: without a user, tags 1 to 3 open ActLogin and return before the dispatch
		// below; with a user they fall through to it.
		case 1:
		case 2:
		case 3:
			if(app.user == null) {
				
				skipPage(ActLogin.class);
				return;
			}
			break;
		}
			
		switch ((Integer)v.getTag()) {
		case 0:
			if(app.user == null) {
				skipPage(ActLogin.class);
			} else {
				logout();
			}
			break;
		case 1:
			skipPage(ActConllectionCommodity.class);
			break;
		case 2:
			skipPage(ActConllectionSeller.class);
			break;
		case 3:
			skipPage(ActMyCommodity.class);
			break;
		case 4:
			skipPage(ActRegistSeller.class);
			break;
		case 5:
			skipPage(ActFeedback.class);
			break;
		case 6:
			update();
			break;
		case 7:
			skipPage(ActAbout.class);
			break;
		}
	}
	
	private void update() {
		
		// Shown before the update request and dismissed in the listener whatever status comes
		// back.
		final Dialog dialog = Utils.createLoadingDialog(getActivity());
		
		// Automatic popup is turned off so the listener decides. Status 0 shows the update dialog
		// with the response, and 1 to 3 show a toast; any other status only closes the loading
		// dialog.
		UmengUpdateAgent.setUpdateAutoPopup(false);  
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				
				if(dialog.isShowing())
					dialog.dismiss();
				
				switch (updateStatus) {  
                case 0: // has update  
                    UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);  
                    break;  
                case 1: // has no update  
                	toast("当前是最新版本！");  
                    break;  
                case 2: // none wifi  
                	toast("没有wifi连接， 只在wifi下更新");  
                    break;  
                case 3: // time out  
                	toast("网络连接超时");  
                    break;  
                }  
			}
		});
		
		// The listener is registered before update is called, so the result is handled by it.
		dialog.show();
		UmengUpdateAgent.update(getActivity());  
	}
	
	private void logout() {
		
		// Only the positive button clears app.user and refreshes the header; the negative button
		// has no listener and just closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
	    .setTitle("提示")
	    .setMessage("您确定要注销登录吗？")
	    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	        app.user = null;
	        initThisData();
	      }
	    })
	    .setNegativeButton("取消", null)
	    .create();
		alertDialog.show();
	}
}
