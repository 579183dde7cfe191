/*
 * Shows one category's article list as a paged, pull-to-refresh list and opens an article's detail
 * screen when a row is tapped. Each page is POSTed to "article/list". Its JSON items are flattened
 * into string maps, then appended to recordList or replace it, and MyAdapter draws each map as a
 * one-image or three-image row. The field pageNum is shared by the refresh, load-more, visibility
 * and callback code. It is 0 until the first load, 1 after a refresh, grows by one per load-more,
 * and is stepped back when a later page fails. updateListView reads pageNum to decide whether to
 * clear the old rows.
 */
package com.beltania.rednews.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.beltania.kuaibao.R;
import com.beltania.rednews.MainActivity;
import com.beltania.rednews.cache.ImageLoader;
import com.beltania.rednews.util.OkHttpUtil;
import com.beltania.rednews.util.SerializableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章列表,继承自Fragment，加载V2模式数据获取版
 */
public class ArticlListV2Fr extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Category id sent as classId with every page request; it is read at request time, so it must
	 * hold the right value before the fragment first becomes visible or is refreshed.
	 */
	public int index;
	private ListView listView;
	/**
	 * View type ids must stay within 0 and getViewTypeCount() - 1, which is 2 here.
	 */
	private static final int TYPE_1TU = 0;
	private static final int TYPE_3TU = 1;
	private String TAG = "ArticlListFr";
	/**
	 * Backing data for MyAdapter; each map is one article with the keys filled in by
	 * getArticleList.
	 */
	public ArrayList<HashMap<String, String>> recordList;
	MyAdapter adapter;
	/**
	 * Kept across onCreateView calls so the layout, listeners and adapter are built once and the
	 * loaded rows survive view recreation.
	 */
	View mView;
	/**
	 * This category's flag: set from "lastPage" in each successful response and checked before
	 * load-more.
	 */
	private boolean isLastPage;
	private RefreshLayout pullRrefresh;
	/**
	 * 0 means nothing has been requested yet, and setUserVisibleHint uses that to trigger the
	 * first load exactly once.
	 */
	private int pageNum = 0;
	/**
	 * Opaque ARGB colours: red and blue label text, and the normal title colour that every bind
	 * restores.
	 */
	private int colorLableRed = 0xffff726f;
	private int colorLabelBlue = 0xff80bcff;
	private int colorTitleColor = 0xff1a1a1a;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (mView == null) {
			mView = inflater.inflate(R.layout.fr_article_list, container,
					false);
			recordList = new ArrayList<HashMap<String, String>>();
			pullRrefresh = (RefreshLayout) mView
					.findViewById(R.id.article_smart_refresh_layout);
			pullRrefresh.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh(RefreshLayout refreshlayout) {
					// Resetting to 1 makes updateListView clear the old rows when the response
					// arrives.
					pageNum = 1;
					System.out.println("onRefresh pagenum:" + pageNum);
					getArticleList(index, pageNum);
				}
			});
			pullRrefresh.setOnLoadmoreListener(new OnLoadmoreListener() {
				@Override
				public void onLoadmore(RefreshLayout refreshlayout) {
					// isLastPage comes from the most recent successful response. Both indicators
					// are finished so the load-more spinner stops even though no request is made.
					if (isLastPage) {
						// 没有更多了处理
						Toast
								.makeText(getActivity(), "没有更多了！",
										Toast.LENGTH_SHORT).show();
						refreshlayout.finishRefresh();
						refreshlayout.finishLoadmore();
					} else {
						// Incremented before the request; the callback steps it back if the page
						// fails.
						pageNum++;
						System.out.println("onLoadMore pagenum:" + pageNum);
						getArticleList(index, pageNum);
					}
				}
			});
			listView = (ListView) mView.findViewById(R.id.listView_record_list);
			listView.setOnItemClickListener(this);
			adapter = new MyAdapter();
			listView.setAdapter(adapter);

		}
		return mView;
	}
	/**
	 * Loads page 1 lazily the first time the fragment is shown. Later visibility changes find
	 * pageNum non-zero and do not reload.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// 首次可见时加载第一页
		if (isVisibleToUser) {
		    if(pageNum==0){
		    	pageNum=1;
		    	getArticleList(index, pageNum);
		    }
		} 
	}
	public void onDestroy() {
		adapter.getImageLoader();
		super.onDestroy();
	}
	// 获得文章列表(分页实现方法)
	public void getArticleList(int cid, int page) {
		// The server receives both values as strings, e.g. classId "5" and pageIndex "2".
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("classId", cid + "");
		map.put("pageIndex", page + "");

		OkHttpUtil.postDataWithParame("article/list", map,
				new OkHttpUtil.OnPostCallBackListener() {
					@Override
					public void OnPostCallBack(JSONObject jsonData,
							IOException e) throws JSONException {
						// Both indicators are finished first, whatever the outcome, so neither
						// spinner is left running.
						pullRrefresh.finishRefresh();
						pullRrefresh.finishLoadmore();
						if (e == null) {
							Log.d(TAG,
									"OnPostCallBack: " + jsonData.toString());
							// A status of 0 means the data object holds the page; any other status
							// falls to the message branch.
							if (jsonData.getInt("status") == 0) {
								JSONObject jsData = jsonData
										.getJSONObject("data");
								JSONArray listArray = jsData
										.getJSONArray("list");
								Boolean isFirstPage = jsData
										.getBoolean("firstPage");
								isLastPage = jsData.getBoolean("lastPage");
								ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
								for (int i = 0; i < listArray.length(); i++) {
									JSONObject item = listArray
											.getJSONObject(i);
									HashMap<String, String> data = new HashMap<String, String>();
									data.put("id", "" + item.getString("id"));
									data.put("author",
											item.getString("author"));
									// 拼接阅读价格
									String price = item
											.getString("viewPrice");
									// Prices arrive in hundredths: viewPrice "1250" and
									// maxViewPrice "3000" give 12.5 and 30.0, formatted as "12.50
									// - 30.00元/阅读". A non-numeric value throws
									// NumberFormatException out of the callback.
									Double value = Double.parseDouble(price) / 100;
									String max_price = item
											.getString("maxViewPrice");
									Double max_value = Double.parseDouble(max_price) / 100;
									String fmtPrice = String
											.format("%.2f - %.2f元/阅读",
													value, max_value);
									data.put("view_price", fmtPrice);
									data.put("title", item.getString("title"));
									data.put("type", item.getString("type"));
									data.put("label", item.getString("label"));
									// Keeps the text before the first space; a value with no space
									// is kept whole.
									String[] ary = item.getString("startTime")
											.split(" ");// 取出日期部分
									data.put("exp_time",
											item.getString("expTime"));
									data.put("start_time", ary[0]);
									// 封面图
									if (item.has("cover_img")) {
										// Stored only when the key exists, so maps may lack
										// cover_img.
										String imgurl = StringEscapeUtils
												.unescapeJava(item
														.getString("cover_img"));
										data.put("cover_img", imgurl);
									}
									// cover_img_list
									String imgurlList = "";
									// Always stores cover_img_list, as "" when absent, so the
									// adapter can split it without a null check.
									if (!item.has("coverImgList")
											|| item
													.getString("coverImgList") == null) {
										imgurlList = "";
									} else {
										imgurlList = StringEscapeUtils
												.unescapeJava(item
														.getString("coverImgList"));
									}
									data.put("cover_img_list", imgurlList);
									if (item.getString("id") != null) {
										data.put("id", item.getString("id"));
									}
									// view_num
									if (item.has("view_num")) {
										data.put("view_num",
												item.getString("view_num"));
									} 

									tempList.add(data);
								}
								// Only reached once every item parsed; a JSONException part-way
								// through leaves the list unchanged.
								updateListView(tempList, isFirstPage);
							} else {
								// Page 1 is never stepped back, so pageNum stays at least 1 after
								// the first load.
								if (page > 1) {
									pageNum--;
								}
								// After the screen is left there is no activity to show it.
								if (getActivity() != null) {
									Toast.makeText(getActivity(),
											jsonData.getString("msgContent"),
											Toast.LENGTH_LONG).show();
								}
							}
						} else {
							// A failed page is asked for again by the next load-more.
							if (page > 1) {
								// Example: pageNum 3, load-more makes it 4, the request fails,
								// pageNum returns to 3, and the next load-more asks for page 4
								// again.
								pageNum--;
							}
							Log.d(TAG,
									"OnPostCallBack: " + e.getLocalizedMessage());
						}
					}
				});
	}


	/**
	 * Whether to clear is decided from pageNum, not from the isFirstPage argument, and it runs on
	 * the thread that OkHttpUtil uses for its callback.
	 */
	public void updateListView(ArrayList<HashMap<String, String>> list,
			Boolean isFirstPage) {
		// 如果是下拉刷新的话，清除当前数据
		if (pageNum == 1) {
			// Removing every element of the list from itself empties it while keeping the same
			// list object the adapter reads.
			recordList.removeAll(recordList);
		}
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> map = list.get(i);
			recordList.add(map);
		}
		// Needed so the ListView re-reads getCount and rebinds visible rows.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {
		ListView listView = (ListView) parent;
		// 点击过的文章标题设置灰色
		TextView tvTitle;
		// The row's layout type decides which title id exists in the tapped view.
		if (adapter.getItemViewType(position) == TYPE_1TU) {
			tvTitle = (TextView) view.findViewById(R.id.record_list_1t_title);
		} else {
			tvTitle = (TextView) view.findViewById(R.id.record_list_3t_title);
		}
		// The grey lasts only until the row is rebound, because getView resets the title colour on
		// every bind.
		tvTitle.setTextColor(Color.GRAY);
		// The row's map is passed whole, wrapped in SerializableMap under "map", with showType
		// telling MainActivity to show article/detail.
		HashMap<String, String> map = (HashMap<String, String>) listView
				.getItemAtPosition(position);
		Intent it = new Intent(getActivity(), MainActivity.class);
		SerializableMap myMap = new SerializableMap();
		myMap.setMap(map);
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", myMap);
		it.putExtras(bundle);
		it.putExtra("showType", "article/detail");
		startActivityForResult(it, 1);
	}

	// 适配器
	private class MyAdapter extends BaseAdapter {
		private ImageLoader mImageLoader;
		private boolean mBusy = false;

		public MyAdapter() {
			// Built in onCreateView, so getContext() is available; one loader serves every row.
			mImageLoader = new ImageLoader(getContext());
		}

		public void setFlagBusy(boolean busy) {
			mBusy = busy;
		}

		public ImageLoader getImageLoader() {
			return mImageLoader;
		}

		@Override
		public int getCount() {
			return recordList.size();
		}

		@Override
		public Object getItem(int position) {
			return recordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// 含有groupTitle键的项是分隔项，不可点击
			boolean istitle = ((HashMap<String, String>) getItem(position))
					.containsKey("groupTitle");
			return istitle ? false : super.isEnabled(position);
		}

		@Override
		public int getItemViewType(int position) {
			// Examples: "a#_#b#_#c" splits into 3 parts, so TYPE_3TU; "a#_#b" gives 2 parts and ""
			// gives no array, both TYPE_1TU. Java's split drops trailing empty parts, so
			// "a#_#b#_#" counts as 2.
			int type = TYPE_1TU;// 默认一图
			String imgs = ((HashMap<String, String>) getItem(position))
					.get("cover_img_list");
			String[] imgAry = null;
			if(imgs!=null){
				if(imgs.length()>0){
					imgAry = imgs.split("#_#");
				}
			}  
			if (imgAry != null) {
				if (imgAry.length == 3) {
					type = TYPE_3TU;
				} else {
					type = TYPE_1TU;
				}
			} else {
				type = TYPE_1TU;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		// 通过复用 view和ViewHolder来优化的
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			ViewHolder_3 viewHolder_3;
			HashMap<String, String> map = (HashMap<String, String>) getItem(position);
			// ListView only passes a convertView of the same view type, so the tag cast matches
			// the holder class.
			if (getItemViewType(position) == TYPE_1TU) {
				if (convertView != null) {
					view = convertView;
					viewHolder = (ViewHolder) view.getTag();
				} else {
					view = LayoutInflater.from(
							getActivity().getApplicationContext()).inflate(
							R.layout.recort_list_item1t, null);
					viewHolder = new ViewHolder();
					viewHolder.ivIcon = (ImageView) view
							.findViewById(R.id.record_list_1t_image);
					viewHolder.tvTitle = (TextView) view
							.findViewById(R.id.record_list_1t_title);
					viewHolder.tvPrice = (TextView) view
							.findViewById(R.id.record_list_item_1t_price);
					viewHolder.tvHigh = (TextView) view
							.findViewById(R.id.record_list_item_1t_high);
					viewHolder.tvDate = (TextView) view
							.findViewById(R.id.record_list_item_1t_read_num);
					view.setTag(viewHolder);
				}
				viewHolder.tvTitle.setText(map.get("title"));
				viewHolder.tvTitle.setTextColor(colorTitleColor);
				viewHolder.tvPrice.setText(map.get("view_price"));
				// 图片加载，使用单图加载
				viewHolder.ivIcon.setImageResource(R.drawable.default_pic);
				// An empty cover_img_list splits into a single "" element, so index 0 always
				// exists.
				String imgUrl = map.get("cover_img_list").split("#_#")[0];
				// The one-image layout loads the first URL of cover_img_list; cover_img is not used
				// here.
				mImageLoader.DisplayImage(imgUrl, viewHolder.ivIcon, false);
				String label = map.get("label");
				// 主要是为了处理标签
				if(label!=null){
					if (label.length() > 0) {
						viewHolder.tvHigh.setText(label);
						viewHolder.tvHigh.setVisibility(View.VISIBLE);
					} else {
						viewHolder.tvHigh.setVisibility(View.GONE);
					}
				}else{
					viewHolder.tvHigh.setVisibility(View.GONE);
				}
				// INVISIBLE keeps the read-count view's space in the layout, unlike GONE.
				viewHolder.tvDate.setVisibility(View.INVISIBLE);
				try {

					// Type "2" gets the red bordered label, any other type blue. A missing type
					// throws NullPointerException here, which is caught, leaving the recycled
					// view's previous style.
					if (map.get("type").equals("2")) {
						viewHolder.tvHigh
								.setBackgroundResource(R.drawable.textview_border);
						viewHolder.tvHigh.setTextColor(colorLableRed);
					} else {
						viewHolder.tvHigh
								.setBackgroundResource(R.drawable.textview_border_blue);
						viewHolder.tvHigh.setTextColor(colorLabelBlue);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// This branch is only taken when the split gave exactly three parts, but the
				// length checks below still guard the second and third images.
				String[] aryImg = map.get("cover_img_list").split("#_#");
				if (convertView != null) {
					view = convertView;
					viewHolder_3 = (ViewHolder_3) view.getTag();
				} else {
					view = LayoutInflater.from(
							getActivity().getApplicationContext()).inflate(
							R.layout.recort_list_item3t, null);
					viewHolder_3 = new ViewHolder_3();
					viewHolder_3.ivIcon = (ImageView) view
							.findViewById(R.id.record_list_3t_image1);
					viewHolder_3.ivIcon2 = (ImageView) view
							.findViewById(R.id.record_list_3t_image2);
					viewHolder_3.ivIcon3 = (ImageView) view
							.findViewById(R.id.record_list_3t_image3);
					viewHolder_3.tvTitle = (TextView) view
							.findViewById(R.id.record_list_3t_title);
					viewHolder_3.tvPrice = (TextView) view
							.findViewById(R.id.record_list_item_3t_price);
					viewHolder_3.tvHigh = (TextView) view
							.findViewById(R.id.record_list_item_3t_high);
					viewHolder_3.tvDate = (TextView) view
							.findViewById(R.id.record_list_item_3t_read_num);
					view.setTag(viewHolder_3);
				}
				viewHolder_3.tvTitle.setText(map.get("title"));
				viewHolder_3.tvTitle.setTextColor(colorTitleColor);
				viewHolder_3.tvPrice.setText(map.get("view_price"));

				// 图片加载，使用多图加载
				viewHolder_3.ivIcon.setImageResource(R.drawable.default_pic);
				// All three placeholders are reset first so a recycled row shows no stale images
				// while loads run.
				viewHolder_3.ivIcon2.setImageResource(R.drawable.default_pic);
				viewHolder_3.ivIcon3.setImageResource(R.drawable.default_pic);
				mImageLoader.DisplayImage(aryImg[0], viewHolder_3.ivIcon, false);
				if (aryImg.length > 1) {
					mImageLoader.DisplayImage(aryImg[1], viewHolder_3.ivIcon2,
							false);
				}
				if (aryImg.length > 2) {
					mImageLoader.DisplayImage(aryImg[2], viewHolder_3.ivIcon3,
							false);
				}
				String label = map.get("label");
				// 主要是为了处理标签
				if (label != null && label.length() > 0) {
					viewHolder_3.tvHigh.setText(label);
					viewHolder_3.tvHigh.setVisibility(View.VISIBLE);
				} else {
					viewHolder_3.tvHigh.setVisibility(View.GONE);
				}
				viewHolder_3.tvDate.setVisibility(View.INVISIBLE);
				try {
					if (map.get("type").equals("2")) {
						viewHolder_3.tvHigh
								.setBackgroundResource(R.drawable.textview_border);
						viewHolder_3.tvHigh.setTextColor(colorLableRed);
					} else {
						viewHolder_3.tvHigh
								.setBackgroundResource(R.drawable.textview_border_blue);
						viewHolder_3.tvHigh.setTextColor(colorLabelBlue);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return view;
		}

		// 使用内部类来复用和对控件加载数据
		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
			TextView tvAuthor;
			TextView tvPrice;
			TextView tvHigh;
			TextView tvDate;
		}

		// 使用内部类来复用和对控件加载数据
		class ViewHolder_3 {
			ImageView ivIcon;
			ImageView ivIcon2;
			ImageView ivIcon3;
			TextView tvTitle;
			TextView tvAuthor;
			TextView tvPrice;
			TextView tvHigh;
			TextView tvDate;
		}
	}

}
