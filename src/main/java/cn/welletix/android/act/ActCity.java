/*
 * Shows a list of cities grouped by initial letter, fetched from a remote JSON endpoint. Tapping a
 * city stores its id and name on the shared app object and closes the screen. Loading runs once on
 * entry with the refresh spinner shown, and again on each pull to refresh. The callback parses the
 * response into data, then createCityView rebuilds the list from it.
 */
package cn.welletix.android.act;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welletix.android.R;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telleria.template.TempBaseActivity;
import com.telleria.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市选择
 */
public class ActCity extends TempBaseActivity {

	private LinearLayout contentView;
	private List<Map<String, Object>> data;

	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_city);
		title("选择城市");
		contentView = (LinearLayout) fv(R.id.hmj_city_cont);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color),
				Color.parseColor("#57CA4B"), Color.parseColor("#3794E1"));
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
		});
		data = new ArrayList<Map<String, Object>>();
		
		// Posted so that setRefreshing(true) takes effect once the layout is attached, making the
		// spinner visible during the first load.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				loadData();
			}
		});
	}

	private SwipeRefreshLayout mSwipeRefreshLayout;

	private void loadData() {
		String url = "http://api.example/app/city_findAll";
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// The spinner stops before the result is checked, so it stops on network errors
				// and on successes. The response needs both code and msg; "1" means success, and
				// any other code shows msg. A missing key throws JSONException, which is only
				// printed.
				mSwipeRefreshLayout.setRefreshing(false);
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if (!"1".equals(code)) {
							toast(msg);
						} else {
							JSONArray _result = object.getJSONArray("result");
							createData(_result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Works in two passes. The first collects distinct initials in first-seen order. The second
	 * scans every city again for each initial. With initials B, S, B, the groups are B holding two
	 * cities and then S holding one.
	 */
	private void createData(JSONArray result) throws JSONException {
		data.clear();

		List<String> initials = new ArrayList<String>();
		for (int i = 0; i < result.length(); i++) {
			String initial = result.getJSONObject(i).getString("initials");
			boolean isExist = false;
			for (String _initial : initials) {
				if (initial.equals(_initial)) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				initials.add(initial);
			}
		}

		for (String _initial : initials) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("initial", _initial);
			List<Map<String, String>> citys = new ArrayList<Map<String, String>>();

			for (int i = 0; i < result.length(); i++) {
				JSONObject city = result.getJSONObject(i);
				String initial = city.getString("initials");

				if (initial.equals(_initial)) {
					Map<String, String> _city = Utils.createMapFromJsonObject(city);
					citys.add(_city);
				}
			}

			map.put("citys", citys);
			data.add(map);
		}
		createCityView();
	}

	private void createCityView() {
		// Clearing first keeps a refresh from duplicating the groups already shown.
		contentView.removeAllViews();
		for (int i = 0; i < data.size(); i++) {
			View initialContentView = getLayoutInflater().inflate(R.layout.hmj_item_city_initial,
					null);
			contentView.addView(initialContentView);

			TextView mInitialView = (TextView) fv(initialContentView, R.id.item_city_initial);
			Map<String, Object> map = data.get(i);
			mInitialView.setText(map.get("initial").toString());
			LOG_W(map.get("initial"));

			@SuppressWarnings("unchecked")
			List<Map<String, String>> citys = (List<Map<String, String>>) map.get("citys");
			for (final Map<String, String> city : citys) {
				View cityContentView = getLayoutInflater().inflate(R.layout.hmj_item_city, null);
				TextView mCitylView = (TextView) fv(cityContentView, R.id.item_city_text);
				mCitylView.setText(city.get("name"));

				cityContentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The choice is written to app fields rather than returned as an activity
						// result, then the screen finishes.
						app.cityId = city.get("id");
						app.city = city.get("name");
						finish();
					}
				});
				contentView.addView(cityContentView);
			}
		}
	}
}
