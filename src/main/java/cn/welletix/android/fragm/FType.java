/*
 * Shows a two-pane category screen: a left list of first-level entries and a three-column grid of
 * entries on the right, both filled from a JSON endpoint chosen by the current type value.
 * loadDataWithType clears both lists and calls loadTypeData. That request's callback fills data
 * and, only when type is 4, also fills leftData from the nested "one" and "two" arrays and marks
 * the first left row selected. The two adapters read these shared lists and the shared
 * left_position. The left adapter updates it on click, and the right adapter uses it to add the
 * left row's name and id to the extras sent to ActTypeDetails. init must run before any load,
 * since it creates the lists, adapters and refresh layout that the load path uses.
 */
package cn.welletix.android.fragm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.welletix.android.R;
import cn.welletix.android.act.ActSearch;
import cn.welletix.android.act.ActTypeDetails;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telleria.template.TempFragment;
import com.telleria.util.LoadingUtil;
import com.telleria.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类
 *
 */
public class FType extends TempFragment {

	/**
	 * data backs the right grid and leftData the left list; both are created once in init and
	 * shared by the adapters and the load callback, so they are cleared and refilled rather than
	 * replaced.
	 */
	private List<Map<String, String>> data, leftData;
	private TypeLeftAdapter leftAdapter;
	private TypeRightAdapter adapter;
	private RecyclerView leftRecyclerView, rightRecyclerView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private LoadingUtil mLoadingUtil;

	/**
	 * Sent as typeval in the request and copied into the detail extras; it stays 8 until
	 * loadDataWithType replaces it, and the value 4 selects the two-level endpoint and response
	 * shape.
	 */
	private int type = 8;
	/**
	 * Index of the selected row in leftData, or -1 for none; the right adapter uses it only when
	 * it is above -1 and leftData is non-empty.
	 */
	private int left_position = -1;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Read before init so a recreated fragment keeps the previous selection until the next
		// load resets it to -1.
		if (savedInstanceState != null)
			left_position = savedInstanceState.getInt("left_position", -1);
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		containerView = inflater.inflate(R.layout.hmj_f_type, null);
		return containerView;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	protected void init() {
		
		// On KitKat and newer the status_bar placeholder is made visible and given the height
		// returned by getStatusHeight, pushing the header down by that amount.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, getAct().getStatusHeight());

			View v = fv(containerView, R.id.status_bar);
			v.setVisibility(View.VISIBLE);
			v.setLayoutParams(params);
		}

		aq.id(R.id.temp_back).invisible();
		aq.id(R.id.temp_title).text("分类");

		leftRecyclerView = fv(containerView, R.id.listRecyclerView);
		leftRecyclerView.setLayoutManager(new LinearLayoutManager(getAct()));

		rightRecyclerView = fv(containerView, R.id.gridRecyclerView);
		rightRecyclerView.setLayoutManager(new GridLayoutManager(getAct(), 3));

		mLoadingUtil = new LoadingUtil(getAct(), containerView);

		leftData = new ArrayList<Map<String, String>>();

		mSwipeRefreshLayout = fv(containerView, R.id.gridSwipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color), Color.parseColor("#57CA4B"),
				Color.parseColor("#3794E1"));
		// Pull-to-refresh reloads with the current type, which first empties both lists.
		mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadDataWithType(type);
			}
		});

		data = new ArrayList<Map<String, String>>();
		leftAdapter = new TypeLeftAdapter();
		leftRecyclerView.setAdapter(leftAdapter);

		adapter = new TypeRightAdapter();
		rightRecyclerView.setAdapter(adapter);

		// Only the keyboard's search action is acted on; see onEditorActionListener.
		aq.id(R.id.hmj_f_type_search).getEditText().setOnEditorActionListener(onEditorActionListener);
	}

	/**
	 * Appends each object of types to data as a string map without clearing first, so calling it
	 * twice with the same array duplicates the rows; an empty array only triggers a redraw.
	 */
	public void initThisData(JSONArray types) throws JSONException {

		for (int i = 0; i < types.length(); i++) {

			Map<String, String> map = Utils.createMapFromJsonObject(types.getJSONObject(i));
			data.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Both lists are emptied and both adapters notified before the request, so the views never
	 * bind positions from the old data while the response is pending.
	 */
	public void loadDataWithType(int type) {

		this.type = type;
		leftData.clear();
		data.clear();
		leftAdapter.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
		
		loadTypeData();
	}

	private void loadTypeData() {

		// The selection is reset because leftData is being rebuilt; only the two-level response
		// sets it again, to 0.
		left_position = -1;
		String url = "http://www.shop.example/app/app/type_findTypeListByTypevalToApp?typeval=" + type;
		if (type == 4) {
			url = "http://www.shop.example/app/app/type_findTwoLevelType?typeval=" + type;
		}

		// The loading dialog is handed to aq.progress; the callback receives the parsed
		// JSONObject, or null when the request fails.
		aq.progress(Utils.createLoadingDialog(getActivity())).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				
				// Stopped first so the refresh indicator ends on every outcome, including a null
				// response and a parse error.
				mSwipeRefreshLayout.setRefreshing(false);
				
				if(object == null) {
					
					toast_net_error();
				} else {
					
					try {
						
						// Both keys must exist; a missing one throws JSONException, caught below.
						// Any code other than "1" only shows msg as a toast.
						String code = object.getString("code");
						String msg = object.getString("msg");
						
						if(!"1".equals(code)) {
							
							toast(msg);
						} else {
							
							// Decided by the current field: for any type but 4, result is a flat
							// array of grid entries and the left panel is hidden.
							if (FType.this.type != 4) {
								JSONArray _result = object.getJSONArray("result");
								for (int i = 0; i < _result.length(); i++) {

									Map<String, String> map = Utils.createMapFromJsonObject(_result.getJSONObject(i));
									data.add(map);
								}
								aq.id(R.id.hmj_f_type_left_layout).gone();
							} else {
								
								// For type 4, result is an object whose "one" array fills the left
								// list and "two" array fills the grid. For example, three rows in
								// "one" get selected flags true, false, false and left_position 0.
								// The panel is shown only when "one" is non-empty.
								JSONObject _result = object.getJSONObject("result");
								JSONArray one = _result.getJSONArray("one");
								JSONArray two = _result.getJSONArray("two");
								
								for (int i = 0; i < one.length(); i++) {

									Map<String, String> map = Utils.createMapFromJsonObject(one.getJSONObject(i));
									map.put("selected", "false");
									if (i == 0) {
										
										left_position = i;
										map.put("selected", "true");
									}
									leftData.add(map);
								}
								for (int i = 0; i < two.length(); i++) {

									Map<String, String> map = Utils.createMapFromJsonObject(two.getJSONObject(i));
									data.add(map);
								}
								if (leftData.size() > 0) {
									
									aq.id(R.id.hmj_f_type_left_layout).visible();
								} else {
									
									aq.id(R.id.hmj_f_type_left_layout).gone();
								}
								leftAdapter.notifyDataSetChanged();
							}
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						
						// A parse error stops the loops where it happens, so maps added before the
						// failing row stay in the lists.
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Acts only on IME_ACTION_SEARCH: it hides the keyboard when the input method is active, then
	 * passes the search field's text to ActSearch under the key "keyword". Returning true marks
	 * the action consumed; every other action returns false.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean flag = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				String keyword = aq.id(R.id.hmj_f_type_search).getText().toString();
				skipPage(ActSearch.class, "keyword", keyword);
				flag = true;
			}
			return flag;
		}
	};

	/**
	 * Shows a toast once the grid has been scrolled to its last item.
	 */
	private class ScrollListenerImpl extends RecyclerView.OnScrollListener {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// The cast ties this listener to a GridLayoutManager; the toast fires on every scroll
			// callback while the last item is fully visible, including an empty list where both
			// sides are -1.
			if (((GridLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1) {

				toast("滚动到底部");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saved under the same key that onActivityCreated reads back.
		outState.putInt("left_position", left_position);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Selection is stored as a "selected" string in each row's map and read with
	 * Boolean.parseBoolean, so a missing key counts as not selected.
	 */
	private class TypeLeftAdapter extends RecyclerView.Adapter<TypeLeftAdapter.ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			
			View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hmj_item_type_left, null);
			return new ViewHolder(convertView);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			holder.nameView.setText(leftData.get(position).get("name"));
			boolean selected = Boolean.parseBoolean(leftData.get(position).get("selected"));

			if (selected) {
				
				holder.nameView.setTextColor(Color.parseColor("#FC7091"));
				holder.bgView.setBackgroundColor(Color.WHITE);
			} else {
				
				holder.nameView.setTextColor(Color.BLACK);
				holder.bgView.setBackgroundColor(Color.parseColor("#F5F5F5"));
			}

			// A click marks the clicked row "true" and all others "false", stores its index in
			// left_position for the next grid click, and redraws the list; position is the one
			// captured when this row was bound.
			holder.bgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					for (int i = 0; i < leftData.size(); i++) {
						
						if (i == position) {
							
							leftData.get(i).put("selected", "true");
						} else {
							
							leftData.get(i).put("selected", "false");
						}
						left_position = position;
						notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public int getItemCount() {

			return leftData.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			public View bgView;
			public TextView nameView;

			public ViewHolder(View convertView) {
				super(convertView);
				
				bgView = fv(convertView, R.id.item_type_left_bg);
				nameView = fv(convertView, R.id.item_type_left_name);
			}
		}
	}

	/**
	 * Binds data rows to grid cells of icon and name; a click opens ActTypeDetails.
	 */
	private class TypeRightAdapter extends RecyclerView.Adapter<TypeRightAdapter.ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			
			View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hmj_item_type_right, null);
			return new ViewHolder(convertView);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int i) {
			
			holder.nameView.setText(data.get(i).get("name"));
			// The icon value is appended to a fixed base address, and the full address is set as
			// the image view's tag before loading.
			String imgUrl = "http://www.shop.example/app/" + data.get(i).get("icon");
			holder.logoView.setTag(imgUrl);
			
			if (holder.logoView.getTag() != null && holder.logoView.getTag().equals(imgUrl))

				ImageLoader.getInstance().displayImage(imgUrl, holder.logoView);

			holder.clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The extras always carry title, channelTypeval (type as a string), typeId and
					// an empty materialsTypeId.
					Bundle extras = new Bundle();
					
					extras.putString("title", data.get(i).get("name"));
			        extras.putString("channelTypeval", "" + type);
			        extras.putString("typeId", data.get(i).get("id"));
			        extras.putString("materialsTypeId", "");
					
					// With a left row selected, the title becomes the two names joined by " -> ",
					// such as "A -> B", and materialsTypeId becomes that left row's id.
					if (left_position > -1 && leftData.size() > 0) {
						
						extras.putString("title", leftData.get(left_position).get("name") + " -> " + data.get(i).get("name"));
				        extras.putString("materialsTypeId", leftData.get(left_position).get("id"));
					} 
					skipPage(ActTypeDetails.class, extras);
				}
			});
		}

		@Override
		public int getItemCount() {

			return data.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			
			public ImageView logoView;
			public TextView nameView;
			public View clickView;

			public ViewHolder(View convertView) {
				super(convertView);
				
				logoView = fv(convertView, R.id.item_type_right_logo);
				nameView = fv(convertView, R.id.item_type_right_name);
				clickView = fv(convertView, R.id.item_type_right_click);
			}
		}
	}
}
