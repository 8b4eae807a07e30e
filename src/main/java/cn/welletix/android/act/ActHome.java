/*
 * Runs the main screen: a four-page pager with a four-button footer. init picks up or creates the
 * page fragments, wires the footer taps and page-change listener, starts the start-up data
 * request, then calls TempLogin.login with null. The start-up reply is handed to the page
 * fragments' initThisData methods, and refreshMainData later re-fetches only the advertisement
 * list. Footer styling follows the selected page, and back must be pressed twice within two
 * seconds to exit.
 */
package cn.welletix.android.act;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.welletix.android.R;
import cn.welletix.android.fragm.FHome;
import cn.welletix.android.fragm.FNews;
import cn.welletix.android.fragm.FType;
import cn.welletix.android.fragm.FUser;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.update.UmengUpdateAgent;
import com.telleria.app.WJYApplication;
import com.telleria.custom.IgnoredViewPager;
import com.telleria.template.TempLogin;
import com.telleria.template.TemplateActivity;
import com.telleria.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActHome extends TemplateActivity{
	private List<Fragment> mFragms;
    /** 带手势屏蔽的滑动页面 */
	private IgnoredViewPager mViewPager;
	
	private FHome fHome ;
	private FType fType ;
	private FNews fNews ;
	private FUser fUser ;
	
	/**
	 * touchTime holds the last back press that only showed the hint; it starts at zero, so the
	 * first press always shows it.
	 */
	private long waitTime = 2000;
	private long touchTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hmj_act_home);
		init(savedInstanceState);
		//友盟更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		mViewPager = (IgnoredViewPager) fv(R.id.hmj_home_vp);
		mFragms = new ArrayList<Fragment>();
		
		/*
		 * ===========获取已加载的 fragment================
		 */
		List<Fragment> fragms = getSupportFragmentManager().getFragments();
		// After recreation the fragment manager may already hold these pages, and
		// FragmentPagerAdapter calls getItem only for pages it lacks, so reusing them keeps the
		// fields on the fragments actually shown; getFragments can return null when none exist.
		if(fragms != null){
			for (Fragment frag : fragms) {
				if(frag instanceof FHome){
					fHome = (FHome) frag;
				}
				if(frag instanceof FType){
					fType = (FType) frag;
				}
				if(frag instanceof FNews ){
					fNews = (FNews) frag;
				}
				if(frag instanceof FUser  ){
					fUser = (FUser) frag;
				}
			}
		}
		/*
		 * ===========初始化 fragment================
		 */
		if(fHome == null){
			fHome = new FHome();
		}
		if(fType == null){
			fType = new FType();
		}
		if(fNews == null){
			fNews = new FNews();
		}
		if(fUser == null){
			fUser = new FUser();
		}
		// List order fixes the page index, 0 home, 1 type, 2 news, 3 user, which the footer taps,
		// onFTypeCallback and onPageSelected rely on.
		mFragms.add(fHome);
		mFragms.add(fType);
		mFragms.add(fNews);
		mFragms.add(fUser);
		mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		// A limit of 4 keeps every other page retained, so start-up data can be pushed into any of
		// them.
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setOnPageChangeListener(new OnPageChangeListenerImpl());
		// Footer ids are looked up by name, menu1 to menu4, for page index i-1; tapping the second
		// button, index 1, also reloads the type page with type 8 before switching.
		for (int i = 1; i <= 4; i++) {
			int btnId = getResources().getIdentifier("hmj_home_footer_menu"+i, "id", getPackageName());
			final int index = i-1;
			aq.id(btnId).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(index == 1){
						fType.loadDataWithType(8);
					}
					mViewPager.setCurrentItem(index);
				}
			});
		}
		/*
		 * ===========执行初始化数据  加载产品数据 公告数据等================
		 */
		initAppData();
		// The ajax request returns at once, so this login doesn't wait for the start-up data.
		new TempLogin(this).login(null);
	}
	
	/*
	 * ===========加载 类型点击 进入主页的转接接口================
	 */
	public void onFTypeCallback(int type) {
		mViewPager.setCurrentItem(1);
		fType.loadDataWithType(type);
	}
	
	
	
	
	/*
	 * ===========加载APP初始化数据================
	 */
	private void initAppData() {
		String url = "http://www.shop.example/HMJ/app_initApp";
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// A null object means the request failed; otherwise code "1" is success and any
				// other code shows the server's msg.
				if(object == null){
					toast_net_error();
				}else{
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if(! "1".equals(code)){
							toast(msg);
						}else{
							// Any missing key throws JSONException, which is only logged, and the
							// fragments after the failing read get no data.
							JSONObject _result = object.getJSONObject("result");
							JSONArray advertisement = _result.getJSONArray("advertisement");
							List<Map<String, Object>> advertisementData = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < advertisement.length(); i++) {
								Map<String, Object> map = Utils.createMapFromJsonObject(advertisement.getJSONObject(i));
								advertisementData.add(map);
							}
							// An empty advertisement array leaves the home page's current ads
							// untouched.
							if(advertisementData.size() > 0){
								fHome.advertisementUtil.setData(advertisementData);
								fHome.advertisementUtil.initAdExistData();
							}
							JSONArray recommend = _result.getJSONArray("recommend");
							JSONObject city = _result.getJSONObject("city");
							JSONArray information = _result.getJSONArray("information");
							fNews.initThisData(information);
							JSONArray types = _result.getJSONArray("type");
							LOG_E(types);
							fHome.initThisData(recommend, city);
							fType.initThisData(types);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	public void refreshMainData(){
		String url = "http://www.shop.example/HMJ/app_refreshMain";
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if(object == null){
					toast_net_error();
				}else{
					try {
						String code = object.getString("code");
						object.getString("msg");
						if("1".equals(code)){
							JSONObject _result = object.getJSONObject("result");
							JSONArray advertisement = _result.getJSONArray("advertisement");
							List<Map<String, Object>> advertisementData = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < advertisement.length(); i++) {
								Map<String, Object> map = Utils.createMapFromJsonObject(advertisement.getJSONObject(i));
								advertisementData.add(map);
							}
							if(advertisementData.size() > 0){
								// The old list is cleared before the new one is set; an empty
								// reply keeps the current ads.
								fHome.advertisementUtil.getData().clear();
								fHome.advertisementUtil.setData(advertisementData);
								fHome.advertisementUtil.initAdExistData();
							}
							_result.getJSONArray("recommend");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		});
	}

	public IgnoredViewPager getmViewPager() {
		return mViewPager;
	}
	
	
	/**
	 * 改变主界面底部按钮样式
	 */
	private void chanageBtnStyle(int position){
		// Highlights the selected footer item and greys the rest; e.g. position 2 gives img3
		// mipmap foot21 and head_color text, and the others foot0, foot1 and foot3.
		for (int i = 0; i < 4; i++) {
			int imgId = getResources().getIdentifier("hmj_home_footer_menu_img"+(i+1), "id", getPackageName());
			int tvId = getResources().getIdentifier("hmj_home_footer_menu_tv"+(i+1), "id", getPackageName());
			int resId1 = getResources().getIdentifier("foot" + i, "mipmap", getPackageName());
			int resId2 = getResources().getIdentifier("foot" + i + "1", "mipmap", getPackageName());
			if (i == position) {
				aq.id(imgId).image(resId2);
				aq.id(tvId).textColor(getResources().getColor(R.color.head_color));
			} else {
				aq.id(imgId).image(resId1);
				aq.id(tvId).textColor(Color.parseColor("#A7A7A7"));
			}
		}
	}

	private class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return mFragms.size();
		}
		@Override
		public Fragment getItem(int position) {
			return mFragms.get(position);
		}
	}
	
	private class OnPageChangeListenerImpl implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			chanageBtnStyle(position);
			// The user page reloads its data on every selection of page 3, not only the first.
			if(position == 3){
				//如果跳到个人中心界面
				fUser.initThisData();
			}
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	public boolean getSupportSlide() {
		return false;		//首页没有 滑动返回  不继承
	}
	
	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		// E.g. a hint at time t, then a press at t+1500 ms exits, while one at t+2500 ms shows the
		// hint again and restarts the window.
		if((currentTime - touchTime) >= waitTime) {  
			toast("再按一次退出");
            touchTime = currentTime;  
        }else {
        	//退出应用
        	WJYApplication.getInstance().exit();
        }
	}
}
