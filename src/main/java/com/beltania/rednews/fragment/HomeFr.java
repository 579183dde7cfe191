/*
 * Builds a horizontal tab strip and a pager of article-list fragments from a JSON nav list whose
 * entries carry id, sort and name. onCreateView first renders the list stored in SharedPreferences
 * under navTitles (or the built-in default), then posts to article/nav; when the server list
 * differs from that local one, the tabs and pages are rebuilt and the response is saved.
 * initValidata does every rebuild from titleArray, ordered by descending "sort". mCurClassIndex
 * ties the highlighted tab to the pager page, and tab clicks and onPageSelected both recolor
 * through it.
 */
package com.beltania.rednews.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.OkHttpUtil;
import com.beltania.rednews.util.SharedPreferencesUtil;
import com.beltania.rednews.views.CNKFixedPagerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFr extends Fragment implements ViewPager.OnPageChangeListener {
	private String TAG = "HomeFr";

	private final static String NAV_KEY="navTitles";
	/**
	 * Index of the highlighted tab, which equals the pager page; both the click handler and
	 * onPageSelected un-highlight the tab at this index before moving it.
	 */
	private int mCurClassIndex = 0;
	private int mColorSelected;
	private int mColorUnSelected;
	private int mColorTransprant;
	/**
	 * Tab strip offset set by onPageSelected and reapplied after each rebuild in initValidata.
	 */
	private int mScrollX=0;
	private List<Fragment> fragments;
	private HorizontalScrollView mScrollBar;
	private ViewGroup mClassContainer;
	private View mView;
	private CNKFixedPagerAdapter mPagerAdater;
	ViewPager info_viewpager;
	private String[] titles;
	/**
	 * Latest nav list; the server response replaces it before comparison, and initValidata reads
	 * it.
	 */
	private JSONArray titleArray;
	private String strTitles;

	/**
	 * Baseline parsed once at creation and not replaced by the fetch, so each response is compared
	 * with what was first shown.
	 */
	private JSONArray localTitleArraya;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once; later calls return it without rebuilding or fetching again.
		if(mView==null){
			mView = inflater.inflate(R.layout.fr_home, container, false);
			initViews();
			// Colors must be read before initValidata, because addScrollView paints the tabs with
			// them.
			mColorSelected=getResources().getColor(R.color.color_selected);
			mColorUnSelected=getResources().getColor(R.color.color_unselected);
			mColorTransprant=getResources().getColor(R.color.transparent);
			//在SharePreferences中取出titles的数据画面
			String jsonTitle= "{\"data\":[{\"id\":1,\"sort\":2,\"status\":0,\"name\":\"推荐\"},{\"id\":2,\"sort\":0,\"status\":0,\"name\":\"生活\"},{\"id\":3,\"sort\":0,\"status\":0,\"name\":\"健康\"},{\"id\":4,\"sort\":0,\"status\":0,\"name\":\"哲理\"},{\"id\":5,\"sort\":0,\"status\":0,\"name\":\"女性\"}]}";
			//JSON解析出titles
			strTitles = (String) SharedPreferencesUtil.getData(getActivity(),NAV_KEY,jsonTitle);
			// A stored value shorter than 30 characters, such as "" or "{}", falls back to the
			// default list.
			if(strTitles.length()<30){
				strTitles = jsonTitle;
			}
			try {
				JSONObject obj = new JSONObject(strTitles);
				localTitleArraya = obj.getJSONArray("data");
				titleArray = obj.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The local list is shown first; getNavTitles may replace it once the response
			// arrives.
			initValidata();
			getNavTitles();			
		}
		return mView;
	}

	private void initViews() {
		info_viewpager=(ViewPager)mView.findViewById(R.id.info_viewpager);
		
		mScrollBar=(HorizontalScrollView)mView.findViewById(R.id.horizontal_info);
		
		mClassContainer=(ViewGroup)mView.findViewById(R.id.linearlayout_container);
		
	}
	/**
	 * Creates a new adapter and clears both containers, so repeated calls do not stack duplicate
	 * tabs.
	 */
	private void initValidata(){
		mPagerAdater = new CNKFixedPagerAdapter(getChildFragmentManager());
		// A new adapter shows page 0 again, so tab 0 is the current one.
		mCurClassIndex = 0;
		
		mClassContainer.removeAllViews();
		info_viewpager.removeAllViews();
		titles = new String[titleArray.length()];
		// With the default data, id 1 (sort 2) comes first and the four sort-0 entries keep their
		// order, since Collections.sort is stable.
		JSONArray sortedTitleAry = sortJsonAry(titleArray);//更新后根据sort排序
		//JSON解析出titles
		try{
			for(int i = 0;i<sortedTitleAry.length();i++){
				JSONObject obj = (JSONObject) sortedTitleAry.get(i);
				titles[i] = obj.getString("name");
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		addScrollView(titles);
		// Posted so scrollTo runs after the new tabs have been laid out.
		mScrollBar.post(new Runnable() {
			@Override
			public void run() {
				mScrollBar.scrollTo(mScrollX, 0);
			}
		});

		//为每个栏目创建文章列表Fragment
		fragments = new ArrayList<Fragment>();
		for(int i = 0;i<sortedTitleAry.length();i++){
			try{
				JSONObject obj = (JSONObject) sortedTitleAry.get(i);
				ArticlListV2Fr artFragment = new ArticlListV2Fr();
				Bundle bundle = new Bundle();
				bundle.putString("extra", obj.getString("name"));
				// tabId is the 1-based position in sorted order, while index is the server id; the
				// first tab gets tabId 1 and index equal to its own id.
				bundle.putInt("tabId", i + 1);
				artFragment.index = obj.getInt("id");
				artFragment.setArguments(bundle);
				fragments.add(artFragment);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		mPagerAdater.setTitles(titles);
		mPagerAdater.setFragments(fragments);
		info_viewpager.setAdapter(mPagerAdater);
		info_viewpager.addOnPageChangeListener(this);
	}

	/**
	 * 添加滑动指针的View
	 * @param titles 标题的字符串数据
	 */
	private void addScrollView(String[] titles) {
		LayoutInflater mLayoutInflater =LayoutInflater.from(MyApplication.m_myApplication);
		int count=titles.length;
		for(int i=0;i<count;i++){
			final String title=titles[i];
			final int index=i;
			View view=mLayoutInflater.inflate(R.layout.horizontal_item_layout, null);
			LinearLayout layout=(LinearLayout)view.findViewById(R.id.horizontal_linearlayout_type);
			ImageView imgType=(ImageView)view.findViewById(R.id.horizontal_img_type);
			final TextView type_name=(TextView)view.findViewById(R.id.horizontal_tv_type);
			final TextView type_name_line=(TextView)view.findViewById(R.id.horizontal_tv_type_line);
			type_name.setText(title);
			type_name_line.setText(title);			
			// Only the tab at mCurClassIndex (0 after a rebuild) starts highlighted; the underline
			// is a TextView colored through its background.
			if(i==mCurClassIndex){
				type_name.setTextColor(mColorSelected);
				type_name_line.setBackgroundColor(mColorSelected);
			}else{
				type_name.setTextColor(mColorUnSelected);
				type_name_line.setBackgroundColor(mColorTransprant);
			}
			
			// Recolors the old and new tabs, then setCurrentItem fires onPageSelected when the
			// page changes, which repeats the recolor and also scrolls the strip.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View currentItem=mClassContainer.getChildAt(mCurClassIndex);
					((TextView)currentItem.findViewById(R.id.horizontal_tv_type)).setTextColor(mColorUnSelected);
					((TextView)currentItem.findViewById(R.id.horizontal_tv_type_line)).setBackgroundColor(mColorTransprant);
					mCurClassIndex=index;
					type_name_line.setBackgroundColor(mColorSelected);
					type_name.setTextColor(mColorSelected);
					info_viewpager.setCurrentItem(mCurClassIndex);
				}
			});
			mClassContainer.addView(view);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Runs for swipes as well as tab clicks, so the strip follows the pager either way.
		View preView=mClassContainer.getChildAt(mCurClassIndex);
		((TextView)preView.findViewById(R.id.horizontal_tv_type)).setTextColor(mColorUnSelected);
		((TextView)preView.findViewById(R.id.horizontal_tv_type_line)).setBackgroundColor(mColorTransprant);
		
		mCurClassIndex=position;
		View currentItem=mClassContainer.getChildAt(mCurClassIndex);		
		((TextView)currentItem.findViewById(R.id.horizontal_tv_type_line)).setBackgroundColor(mColorSelected);
		((TextView)currentItem.findViewById(R.id.horizontal_tv_type)).setTextColor(mColorSelected);

		// Keeps the chosen tab about 300 px in from the left edge: a tab at left 500 gives 200;
		// early tabs give negative values, which HorizontalScrollView clamps to 0.
		mScrollX=currentItem.getLeft()-300;
		Log.d("dev_user", "mScrollX:"+mScrollX);
		mScrollBar.post(new Runnable() {
			@Override
			public void run() {
				mScrollBar.scrollTo(mScrollX, 0);
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Fetches the nav list with no parameters. On status 0 it rebuilds (while the screen is still
	 * shown) and persists only when the list differs from the local one. Any other status shows the
	 * server's msgContent while the screen is still shown.
	 */
	private void getNavTitles(){
		// Captured before the request so the response can still be saved after the fragment has
		// lost its activity.
		final Context ctx = getActivity();

		Map<String, Object> map = new HashMap<String, Object>();
		OkHttpUtil.postDataWithParame("article/nav", map, new OkHttpUtil.OnPostCallBackListener() {
			@Override
			public void OnPostCallBack(JSONObject jsonData, IOException e) throws JSONException {
				// A null exception marks a response; only then is jsonData read.
				if(e==null){
					Log.d(TAG, "OnPostCallBack: "+jsonData.toString());
					int status = jsonData.getInt("status");
					if(status==0){
						try{
							titleArray = jsonData.getJSONArray("data");
							// Equal lists cause no rebuild and no save.
							boolean compResult = compareJsonArray(titleArray, localTitleArraya);
							if(!compResult){
								// After the screen is left there is no view to rebuild.
								if(getActivity()!=null){
									initValidata();
								}
								//更新SharePreference数据
								SharedPreferencesUtil.saveData(ctx, NAV_KEY, jsonData.toString());
							}
						}catch(JSONException ex){
							ex.printStackTrace();
						}

					}else if(getActivity()!=null){
						Toast.makeText(getActivity(), jsonData.getString("msgContent"), Toast.LENGTH_LONG).show();
					}

				}else{
					Log.d(TAG, "OnPostCallBack: " + e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * 对原JSONArray进行sort排序
	 * @param originAry
	 * @return
	 */
	private JSONArray sortJsonAry(JSONArray originAry){
		// Returns a new array sorted by descending "sort"; originAry is not reordered.
		JSONArray sortedJsonArray = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		// A read failure stops the copy at that element, so later elements are left out.
		try{
			for(int i = 0;i<originAry.length();i++){
				jsonValues.add(originAry.getJSONObject(i));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		Collections.sort(jsonValues, new Comparator<JSONObject>() {
			private static final String KEY_NAME = "sort";

			@Override
			public int compare(JSONObject a, JSONObject b) {
				Integer valA = 0;
				Integer valB = 0;
				// If reading "sort" fails, any value not yet read stays 0.
				try {
					valA = a.getInt(KEY_NAME);
					valB = b.getInt(KEY_NAME);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Comparing b to a gives descending order; a sort of 5 goes before a sort of 2.
				return  valB.compareTo(valA);
			}
		});
		for(int i = 0 ;i <jsonValues.size();i++){
			sortedJsonArray.put(jsonValues.get(i));
		}

		return sortedJsonArray;
	}


	/**
	 * 比较两个JSONArray的大小和元素值是否相同
	 * @param expect
	 * @param actual
	 * @return
	 */
	public boolean compareJsonArray(JSONArray expect,JSONArray actual){
		boolean same = false;
		int expect_size = expect.length();
		int actual_size = actual.length();
		if (expect_size != actual_size) {

			Log.d("HomeFr", "compareJsonArray: " +
							"the two JSONArrays' size is not equal " +
							">>" +
							"expect JSONArray's size  is [["
							+ expect.length()
							+ "]], but actual" +
							" JSONArray's size is [["
							+ actual.length()
							+ "]]"
			);
		} else {
			JSONArray expectSorted = sortJsonAry(expect);
			JSONArray actualSorted = sortJsonAry(actual);

			if (!expectSorted.toString().equals(actualSorted.toString())) {

				Log.d("HomeFr","the two JSONArrays' value is not equal >>"
						+ "expect is \r\n" + expect + ", \r\n"
						+ "but actual  is \r\n" + actual);
			} else {
				same = true;
			}
		}
		return same;
	}
}
