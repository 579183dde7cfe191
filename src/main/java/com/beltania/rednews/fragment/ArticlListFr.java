/*
 * Shows one category's articles in a pull-to-refresh ListView and pages them from the
 * app/news/list endpoint. The view is inflated once and reused; creating it fetches page 1,
 * pulling down resets pageNum to 1, and pulling up advances it unless the last page was reached.
 * Each request is signed with an MD5 of its parameters and a key. Each response item becomes a map
 * of strings in recordList, which MyAdapter reads to draw rows. pageNum is shared by the pull
 * listener, the response handlers and updateListView, which replaces the rows on page 1 and
 * appends on later pages. Tapping a row opens MainActivity with that row's map.
 */
package com.beltania.rednews.fragment;

import android.content.Intent;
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

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beltania.kuaibao.R;
import com.beltania.rednews.MainActivity;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.cache.ImageLoader;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.SerializableMap;
import com.beltania.rednews.util.Util;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 文章列表
 * 
 * @ClassName: ArticlListFr
 * 
 */
public class ArticlListFr extends Fragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	MyAdapter adapter;

	View mView;
	private String TAG = "ArticlListFr";
	/**
	 * Category id sent as cid; it must be set before the view is first created, because
	 * onCreateView fetches with it.
	 */
	public int index;
	/**
	 * This category's flag: set from "lastPage" in each successful response and checked before
	 * load-more.
	 */
	private boolean isLastPage;
	/**
	 * Page last requested. Load-more raises it before sending, and an error status or failure for
	 * a page above 1 lowers it again.
	 */
	private int pageNum = 1;
	/**
	 * Rows read by MyAdapter; each map holds the string fields built in onSuccess.
	 */
	public ArrayList<HashMap<String, String>> recordList;

	private PullToRefreshLayout ptrl;
	/**
	 * Layout whose pull indicator waits on the current request; it is null for the first load, so
	 * that response stops no indicator.
	 */
	PullToRefreshLayout refreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mView is kept once inflated, so setup and the first fetch run once per fragment instance
		// and later calls return the same view.
		if (null == mView) {
			mView = inflater.inflate(R.layout.fr_article_list, container,
					false);
			recordList = new ArrayList<HashMap<String, String>>();
			ptrl = (PullToRefreshLayout) mView.findViewById(R.id.refresh_view);
			ptrl.setOnPullListener(new MyPullListener());
			listView = (ListView) ptrl.getPullableView();
			listView.setOnItemClickListener(this);
			// The response is handled asynchronously, after this method has set the adapter that
			// updateListView notifies.
			getArticleList(index, pageNum);
			adapter = new MyAdapter();
			listView.setAdapter(adapter);
		}
		return mView;
	}

	/*
	 * @Title
	 * 
	 * @Description (生命周期) 销毁Fragment时触发的方法
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		adapter.getImageLoader();
		super.onDestroy();
	}

	public class MyPullListener implements PullToRefreshLayout.OnPullListener {

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			// 下拉刷新操作
			pageNum = 1;
			System.out.println("onRefresh pagenum:" + pageNum);
			refreshLayout = pullToRefreshLayout;
			// With pageNum at 1, updateListView clears recordList before adding, so a refresh
			// replaces the list instead of extending it.
			getArticleList(index, pageNum);

		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			// 加载操作
			if (isLastPage) {
				Toast.makeText(getActivity(), "没有更多了！", Toast.LENGTH_SHORT)
						.show();
				pullToRefreshLayout.loadmoreFinish(0);
			} else {
				// Advanced before the request; if it fails or returns a nonzero status the
				// handlers decrement it, so the next pull-up asks for the same page again.
				pageNum++;
				refreshLayout = pullToRefreshLayout;
				System.out.println("onLoadMore pagenum:" + pageNum);
				getArticleList(index, pageNum);
			}

		}
	}

	public void getArticleList(int cid, int page) {
		RequestParams params = new RequestParams();
		// Seconds since the epoch; the same value goes into both the params and the signed string.
		Long tsLong = System.currentTimeMillis() / 1000;
		params.put("cid", cid);
		params.put("openid", MyApplication.openId);
		params.put("page", page);
		params.put("timestamp", tsLong);
		// Lists the same four parameters in the same order as key=value pairs joined by &, then
		// appends the key; for cid 3 and page 2 this reads
		// cid=3&openid=...&page=2&timestamp=...&key=..., and its MD5 is sent as sign.
		String keyStr = "cid=" + cid + "&openid=" + MyApplication.openId
				+ "&page=" + page + "&timestamp=" + tsLong + "&key="
				+ "YOUR_API_KEY";
		String signStr = MD5.sign(keyStr);
		params.put("sign", signStr);
		MyAnsyHttp.post("app/news/list", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Stops both pull indicators at most once per request, on success and on
						// failure alike, as either a refresh or a load-more may have made it.
						if (refreshLayout != null) {
							refreshLayout.refreshFinish(0);
							refreshLayout.loadmoreFinish(0);
							refreshLayout = null;
						}

						String strResult = new String(responseBody);
						System.out.println("list:" + strResult);
						try {
							JSONObject obj = new JSONObject(strResult);
							// Only status 0 is read as data; any other status logs msg and keeps
							// the current rows.
							int status = obj.getInt("status");
							if (status == 0) {
								JSONObject jsData = obj.getJSONObject("data");
								JSONArray listArray = jsData
										.getJSONArray("list");
								Boolean isFirstPage = jsData
										.getBoolean("firstPage");
								isLastPage = jsData.getBoolean("lastPage");
								ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
								for (int i = 0; i < listArray.length(); i++) {
									JSONObject item = listArray.getJSONObject(i);
									HashMap<String, String> data = new HashMap<String, String>();
									data.put("id", "" + item.getString("id"));
									data.put("author", item.getString("author"));
									String price = item.getString("view_price");
									// view_price is parsed as a number, divided by 100 and shown
									// with two decimals, so "250" becomes 2.50元/阅读.
									Double value = Double.parseDouble(price)/100;
									String fmtPrice = String.format("%.2f元/阅读",value);
									
							        
									data.put("view_price", fmtPrice);
									data.put("title", item.getString("title"));
									// getString throws when type is absent, and the catch then
									// leaves the key out, which getView's own try/catch allows
									// for.
									try {
										data.put("type", item.getString("type"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									// Only the text before the first space is kept as start_time;
									// a value with no space is kept whole.
									String [] ary = item.getString("start_time").split(" ");
									data.put("exp_time", item.getString("exp_time"));
									data.put("article_money_limit", item.getString("article_money_limit"));
									data.put("start_time", ary[0]);
									String imgurl = "";
									if (item.getString("cover_img") != null) {
										imgurl = StringEscapeUtils
												.unescapeJava(item
														.getString("cover_img"));
									}
									data.put("cover_img", imgurl);

									// 获得详情url
									if (item.getString("id") != null) {
										// Each row carries a ready-made detail URL stamped with
										// the time this response was parsed.
										String detail_url = getArticlUrlById(item.getString("id"));
										data.put("detail_url", detail_url);
									}
									tempList.add(data);
								}
								updateListView(tempList, isFirstPage);
							} else {
								// Only a page above 1 is stepped back, so pageNum never goes below
								// 1.
								if (page > 1) {
									pageNum--;
								}
								Log.e(TAG,
										"post app/news/list error  "
												+ obj.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On failure the rows are left as they were, and a failed page is
						// asked for again by the next load-more.
						if (refreshLayout != null) {
							refreshLayout.refreshFinish(0);
							refreshLayout.loadmoreFinish(0);
							refreshLayout = null;
						}
						if (page > 1) {
							pageNum--;
						}
						System.out.println("onFailure");
					}
				});
	}

	// 获取当前文章详情页的url
	// params account:公众号id
	public String getArticlUrlById(String articleId) {
		// Milliseconds here, unlike the seconds used in the list request signature.
		Long tsLong = System.currentTimeMillis();
		// Stays a single space when the version name can't be read.
		String version = " ";
		try {
			version = Util.getVersionName(getActivity()
					.getApplicationContext());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The URL is Constants.BASE_URL followed by the path and query, with the values inserted
		// as they are, without URL encoding.
		String url = String
				.format("%sarticle/infoData?timestamp=%d&account=%s&version=%s&os=%s&articleid=%s&openid=%s",
						Constants.BASE_URL, tsLong,
						"YOUR_ACCOUNT_ID", version,
						"AOS", articleId,
						MyApplication.openId);
		return url;
	}

	/**
	 * 更新listview列表
	 * 
	 * @Title: updateListView
	 * 
	 * @param data
	 *            新数据元素
	 */
	public void updateListView(ArrayList<HashMap<String, String>> data,
			Boolean isFirstPage) {
		// When pageNum is 1 the old rows are dropped first, so a refresh replaces the list; any
		// other page appends to it.
		if (pageNum == 1) {
			// 清空原有数据
			recordList.removeAll(recordList);
		}
		// 向全局变量 recordList 添加所有元素
		for (int i = 0; i < data.size(); i++) {
			HashMap<String, String> map = data.get(i);
			recordList.add(map);
		}
		// The adapter reads recordList directly, so this notification redraws the list with the
		// new rows.
		adapter.notifyDataSetChanged();
	}

	/*
	 * @Title
	 * 
	 * @Description 列表项点击处理事件
	 * 
	 * @param parent
	 * 
	 * @param view
	 * 
	 * @param position
	 * 
	 * @param id
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView listView = (ListView) parent;
		// The item is the recordList map itself, as returned by MyAdapter.getItem.
		HashMap<String, String> map = (HashMap<String, String>) listView
				.getItemAtPosition(position);
		Intent it = new Intent(getActivity(), MainActivity.class); // 你要转向的Activity
		SerializableMap myMap = new SerializableMap();
		myMap.setMap(map);// 将map数据添加到对象中
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", myMap);// 将包裹着map对象的myMap添加到Bundle中
		it.putExtras(bundle);
		// MainActivity receives the row map under "map" and the route under "showType".
		it.putExtra("showType", "article/detail");
		// Request code 1; the result is delivered back to this fragment.
		this.startActivityForResult(it, 1); // 将Intent传递给Activity
	}

	private class MyAdapter extends BaseAdapter {
		private boolean mBusy = false;
		/**
		 * Built with the fragment's context when onCreateView creates the adapter; it loads each
		 * row's cover image.
		 */
		private ImageLoader mImageLoader = new ImageLoader(getContext());

		public void setFlagBusy(boolean busy) {
			this.mBusy = busy;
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
			HashMap<String, String> item = (HashMap<String, String>) getItem(position);
			// Rows whose map has a groupTitle key can't be clicked; the maps built in onSuccess
			// never contain that key.
			if (item.containsKey("groupTitle"))
				return false;
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;
			HashMap<String, String> map = (HashMap<String, String>) getItem(position);

			// A recycled view is reused only if it has this row layout's icon view; otherwise a
			// new row is inflated and its views are cached in a ViewHolder tag.
			if (view == null
					|| view.findViewById(R.id.record_list_item_icon) == null) {
				view = LayoutInflater.from(
						getActivity().getApplicationContext()).inflate(
						R.layout.recort_list_item, null);
				viewHolder = new ViewHolder();

				viewHolder.ivIcon = (ImageView) view
						.findViewById(R.id.record_list_item_icon);
				viewHolder.tvTitle = (TextView) view
						.findViewById(R.id.record_list_item_title);
				viewHolder.tvPrice = (TextView) view
						.findViewById(R.id.record_list_item_price);
				viewHolder.tvHigh = (TextView) view
						.findViewById(R.id.record_list_item_high);
				viewHolder.tvDate = (TextView) view
						.findViewById(R.id.record_list_item_date);

				view.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.tvTitle.setText(map.get("title"));
			viewHolder.tvPrice.setText(map.get("view_price"));
			viewHolder.tvDate.setText("日期:" + map.get("start_time"));

			String url = map.get("cover_img");
			// Runs on every bind, recycled rows included, so the icon always gets this row's URL.
			mImageLoader.DisplayImage(url, viewHolder.ivIcon, false);
			
			// Reset first because a recycled row may have shown it; it shows only for type "2",
			// and a row without type throws in equals and stays hidden.
			viewHolder.tvHigh.setVisibility(View.GONE);
			try {
				if(map.get("type").equals("2")){
					viewHolder.tvHigh.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
			
			return view;
		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
			TextView tvPrice;
			TextView tvAuthor;
			TextView tvDate;
			TextView tvHigh;
		}
	}
}
