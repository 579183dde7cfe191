/*
 * Drives the account screen: it shows the signed-in user's profile figures, embeds a member web
 * page, and exposes native actions to that page's JavaScript. On view creation it wires the
 * widgets, themes them by rank, sets up the WebView and its cookie, then calls reloadData, which
 * shows cached figures from MyApplication statics, loads the member/me page and fetches fresh
 * profile data whose callback persists it and redraws the labels. Links tapped inside the page
 * open in MainActivity rather than in place. The @JavascriptInterface methods let the page trigger
 * WeChat and QQ shares, install prompts, login and navigation, sharing state through ShareData,
 * the static progressDialog and MainActivity's storage paths.
 */
package com.beltania.rednews.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.beltania.kuaibao.R;
import com.beltania.kuaibao.db.DBOpenHelper;
import com.beltania.rednews.MainActivity;
import com.beltania.rednews.NavActivity;
import com.beltania.rednews.WelComeActivity;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.cache.ImageLoader;
import com.beltania.rednews.util.Login;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.OkHttpUtil;
import com.beltania.rednews.util.ScrollSwipeRefreshLayout;
import com.beltania.rednews.util.SerializableMap;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.SoundUtils;
import com.beltania.rednews.util.Util;
import com.beltania.rednews.util.WebView4Scroll;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also serves as the JavaScript bridge object; it handles the three detail buttons
 * through its own onClick.
 */
public class MyFr extends Fragment implements View.OnClickListener {
	private String TAG = "MyFr";
	/**
	 * Suffix appended to the app's private files directory; the WebView database and app cache
	 * both live at the resulting path.
	 */
	private static final String APP_CACAHE_DIRNAME = "/webcache";

	/**
	 * Static so the dialog created by jsWxLogin can be dismissed later by the profile fetch
	 * callback or by a failed thumbnail download.
	 */
	public static ProgressDialog progressDialog;
	private RelativeLayout my_info_layout;
	public WebView mWebView;
	private TextView tvNickName;
	private TextView tvUserNo;
	private TextView tvLevel;
	private TextView tvMoney;
	private TextView tvCoin;
	private TextView tvShares;
	private TextView tvCreateTime;
	/**
	 * Signed URL of the member page most recently loaded by reloadData.
	 */
	public String mUrl;
	private TextView[] tvPriceAry;
	private ScrollSwipeRefreshLayout swipeLayout;
	/**
	 * Pull-to-refresh container; a refresh is ended by the page reaching 90% progress, by the
	 * profile fetch callback, by the offline branch, or by a 5-second delay when not logged in.
	 */
	private RefreshLayout pullRrefresh;
	private Context mContext;
	private ImageLoader mImageLoader = new ImageLoader(getContext());
	private View mView;
	private  RelativeLayout my_info_layout_upgrade_level;

	/**
	 * Opaque ARGB text colours for the three detail buttons: gold is applied for rank 3 and gray
	 * for ranks 2 and 4.
	 */
	private int btncolor_gold = 0xffef8e01;
	private int btncolor_red = 0xffc5120e;
	private int btncolor_gray = 0xffbbbbbb;

	/**
	 * Bound to the looper of the thread that constructs the fragment; used to defer the withdraw
	 * screen launch to a later message.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Time in milliseconds of the last reload that got past the throttle; 0 means none yet, so the
	 * first non-forced reload always proceeds.
	 */
	private long reloadTime = 0;

	/**
	 * Reuses one inflated view for the fragment's lifetime: listeners, theming and the initial
	 * reload happen only on the first call, and later calls return the cached view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.fr_my, container, false);
			mContext = getActivity();
			// These static paths are read later by jsShareImageToWx (cardPath) and
			// jsShareImageToQQ (jsPath), so they must be set before the page can call either.
			MainActivity.cardPath = Environment.getExternalStorageDirectory().getPath() + "/kuaibao/card";
			MainActivity.jsPath = Environment.getExternalStorageDirectory().getPath() + "/kuaibao/js";
			new File(MainActivity.cardPath).mkdirs();
			new File(MainActivity.jsPath).mkdirs();
			createViews(mView);
		}
		return mView;
	}

	/**
	 * Copies the cached profile values held in MyApplication statics into the labels; the user
	 * number is prefixed with the invite-code label and the level is shown as " Lv<rank> ". It
	 * makes no network call.
	 */
	public void loadUserInfo() {

		tvNickName.setText(MyApplication.nickName);
		tvUserNo.setText("邀请码:" + MyApplication.userNo);
		tvLevel.setText(" Lv" + MyApplication.rank + " ");
		tvCoin.setText("" + MyApplication.gold);
		tvShares.setText("" + MyApplication.sumIntegral);
		tvMoney.setText(MyApplication.amount);
		tvCreateTime.setText(MyApplication.createTime + "加入");

	}

	
	/**
	 * Order matters here: widgets are found and themed, listeners attached, the WebView configured
	 * and its cookie installed, and only then is reloadData(false) called, so the first page
	 * request carries the cookie.
	 */
	public void createViews(View v) {
		ImageView ivHead = (ImageView) v.findViewById(R.id.my_info_iv_head);
		tvNickName = (TextView) v.findViewById(R.id.my_info_tv_username);
		tvUserNo = (TextView) v.findViewById(R.id.my_info_tv_userno);
		tvLevel = (TextView) v.findViewById(R.id.my_info_tv_lever);
		tvMoney = (TextView) v.findViewById(R.id.my_info_tv_money);
		tvCoin = (TextView) v.findViewById(R.id.my_info_tv_coin);
		tvShares = (TextView) v.findViewById(R.id.my_info_tv_shares);
		tvCreateTime = (TextView) v.findViewById(R.id.my_info_create_time);
		my_info_layout = (RelativeLayout) v.findViewById(R.id.my_info_layout);
		my_info_layout_upgrade_level = (RelativeLayout) v.findViewById(R.id.my_info_layout_upgrade_level);

		Button btnWithDraw = (Button) v.findViewById(R.id.myfr_btn_withdraw);
		Button btnCoinDetail = (Button) v
				.findViewById(R.id.myfr_btn_coin_detail);
		Button btnShareDetail = (Button) v
				.findViewById(R.id.myfr_btn_share_detail);

		btnWithDraw.setOnClickListener(this);
		btnCoinDetail.setOnClickListener(this);
		btnShareDetail.setOnClickListener(this);

		Resources res = getResources();

		// Rank is read once, when the view is first built; ranks other than 2, 3 and 4 keep the
		// layout's default backgrounds and colours, and a rank updated later by the profile fetch
		// only changes the level label.
		if (MyApplication.rank == 2) {
			Drawable drawable = res.getDrawable(R.drawable.group_bg2);
			my_info_layout.setBackgroundDrawable(drawable);
            drawable = res.getDrawable(R.drawable.btn_l_round_silver);
			my_info_layout_upgrade_level.setBackgroundDrawable(drawable);

			btnWithDraw.setTextColor(btncolor_gray);
			btnCoinDetail.setTextColor(btncolor_gray);
			btnShareDetail.setTextColor(btncolor_gray);
		} else if (MyApplication.rank == 3) {
			Drawable drawable = res.getDrawable(R.drawable.group_bg3);
			my_info_layout.setBackgroundDrawable(drawable);
            drawable = res.getDrawable(R.drawable.btn_l_round_gold);
			my_info_layout_upgrade_level.setBackgroundDrawable(drawable);
			btnWithDraw.setTextColor(btncolor_gold);
			btnCoinDetail.setTextColor(btncolor_gold);
			btnShareDetail.setTextColor(btncolor_gold);

		} else if (MyApplication.rank == 4) {
			Drawable drawable = res.getDrawable(R.drawable.group_bg4);
			my_info_layout.setBackgroundDrawable(drawable);
            drawable = res.getDrawable(R.drawable.btn_l_round_silver);
			my_info_layout_upgrade_level.setBackgroundDrawable(drawable);
			btnWithDraw.setTextColor(btncolor_gray);
			btnCoinDetail.setTextColor(btncolor_gray);
			btnShareDetail.setTextColor(btncolor_gray);
		}
	
		mImageLoader.DisplayImage(MyApplication.headImageUrl, ivHead, false);

		// Tapping the avatar only does something when nobody is logged in, in which case it opens
		// the welcome screen.
		ivHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				}

			}
		});
		
		pullRrefresh = (RefreshLayout) mView.findViewById(R.id.my_info_refresh_layout);

		pullRrefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
				reloadData(true);
			}
		});
		
		
		// The upgrade panel opens the signed member/levelInfo page in MainActivity, or the welcome
		// screen when not logged in.
		RelativeLayout viewUpgrade = (RelativeLayout) v.findViewById(R.id.my_info_layout_upgrade_level);
		viewUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				} else {

					Intent it = new Intent(getActivity(), MainActivity.class);
					it.putExtra("showType", "commUrl");
					it.putExtra("url", MyApplication.getFunctionSignUrl("member/levelInfo"));
					startActivity(it);

				}
			}
		});
		
		mWebView = (WebView4Scroll) v.findViewById(R.id.myfr_webview);

		
		initWebView();
		// Ends the pull-to-refresh animation once page progress reaches 90 rather than waiting for
		// 100.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				Log.d("MyFr","onProgressChanged:"+newProgress);
				if (newProgress >= 90) {
					pullRrefresh.finishRefresh();
				}
			}
		});
		
		// setMixedContentMode only exists from API 21, hence the version check; any exception is
		// printed and setup continues.
		try{
			if (Build.VERSION.SDK_INT >= 21) {
				mWebView.getSettings().setMixedContentMode(
						WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		setWebViewCookie();
		mWebView.setWebViewClient(new WebViewClient() {

			// Every navigation the page attempts is intercepted: it opens the welcome screen, or
			// MainActivity with the re-signed URL when logged in, and returning true keeps the
			// embedded view on the member page.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println(url);
				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				} else {
					Intent it = new Intent(mContext, MainActivity.class);
					it.putExtra("showType", "commUrl");
					it.putExtra("title", "详情");
					it.putExtra("url",
							MyApplication.resignUrl(url));
					startActivity(it);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Clears any network-image blocking once the page has finished loading.
				mWebView.getSettings().setBlockNetworkImage(false);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Reject pages with invalid certificates
				handler.cancel();

			}
		});
		// A non-forced reload; on first creation reloadTime is 0, so it always gets through the
		// 30-second throttle.
		reloadData(false);
	}

	/**
	 * Restarts WebView timers; resumeTimers affects JavaScript timers for all WebViews in the
	 * process, not only this one.
	 */
	public void resumeWebView() {
		mWebView.resumeTimers();
	}

	/**
	 * Reloads profile figures and the member page, skipping non-forced calls that come within 30
	 * seconds of the previous reload; pull-to-refresh passes force = true.
	 */
	public void reloadData(boolean force) {
		// Example: last reload at time T, a non-forced call at T + 12 s gives 12000 < 30000 and
		// returns early; at T + 31 s it proceeds.
		if(!force && System.currentTimeMillis() - reloadTime < 30 * 1000){
			Log.d(TAG,"reloadData: less 30 sec ,abort");
			return;
		}
		// The timestamp is taken before the network check, so an attempt made while offline still
		// starts a new 30-second window.
		reloadTime = System.currentTimeMillis();
			// Shows the cached figures immediately so the labels are filled before the network
			// fetch returns.
			loadUserInfo();
			if (!Util.isNetworkAvailable(getActivity())) {
				Toast.makeText(getActivity(), "当前网络异常请检查网络设置", Toast.LENGTH_LONG).show();
				pullRrefresh.finishRefresh();
			} else {
				mUrl = MyApplication.getFunctionSignUrl("member/me");
				mWebView.loadUrl(mUrl);
				mWebView.resumeTimers();
				// When logged in, the profile callback ends the refresh; otherwise nothing else
				// would end it, so a delayed finish of 5000 ms is scheduled.
				if (MyApplication.checkIsLogin())
					appGetServerUserInfo(MyApplication.openId);
				else
					pullRrefresh.finishRefresh(5*1000);
			}

	}

	/**
	 * Configures JavaScript, DOM storage, databases and app cache; it runs once from createViews,
	 * before any URL is loaded.
	 */
	@SuppressLint("NewApi")
	private void initWebView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Exposes this fragment to page scripts as the global object androidInvoker; only methods
		// annotated with @JavascriptInterface are reachable from JavaScript on API 17 and above.
		mWebView.addJavascriptInterface(this, "androidInvoker");
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setDomStorageEnabled(true);
		
		// 设置数据库缓存路径
		mWebView.getSettings().setDatabaseEnabled(true);
		// Example: a files directory of /data/data/pkg/files gives /data/data/pkg/files/webcache
		// for both the database and app cache paths.
		String cacheDirPath = getActivity().getFilesDir().getAbsolutePath()+APP_CACAHE_DIRNAME;
		Log.i(TAG,"cacheDirPath="+cacheDirPath);
		
		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
	    mWebView.getSettings().setAppCacheEnabled(true);
	}

	/**
	 * Installs the stored session cookie for the WebView: the value comes from the "cookie" entry
	 * in shared_file preferences, and the domain from MyApplication.cookie.
	 */
	private void setWebViewCookie() {
		try {
			Cookie sessionCookie = MyApplication.cookie;
			CookieSyncManager.createInstance(getActivity());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			SharedPreferences sp = getActivity().getSharedPreferences(
					"shared_file", Context.MODE_PRIVATE);
			// Defaults to an empty string when no cookie was ever saved.
			String cookieString = sp.getString("cookie", "");
			// With no session cookie object nothing is written, because there is no domain to
			// attach the value to.
			if (sessionCookie != null) {
				cookieManager
						.setCookie(sessionCookie.getDomain(), cookieString);
				CookieSyncManager.getInstance().sync();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the three detail buttons; any tap when not logged in goes to the welcome screen
	 * instead.
	 */
	@Override
	public void onClick(View v) {
		if (!MyApplication.checkIsLogin()) {
			Intent intent = new Intent(getActivity(), WelComeActivity.class);
			startActivity(intent);
		} else {
			Intent it = new Intent(mContext, MainActivity.class);
			switch (v.getId()) {
			// For the two record screens the API path doubles as the showType extra and, signed,
			// as the url extra.
			case R.id.myfr_btn_coin_detail:
				String goldUrl = "exchange/goldRecord";
				it.putExtra("showType", goldUrl);
				it.putExtra("url", MyApplication.getFunctionSignUrl(goldUrl));
				startActivity(it);
				break;
			case R.id.myfr_btn_share_detail:
				String shareUrl = "exchange/integralRecord";
				it.putExtra("showType", shareUrl);
				it.putExtra("url", MyApplication.getFunctionSignUrl(shareUrl));
				startActivity(it);
				break;
			case R.id.myfr_btn_withdraw:
				// The withdraw screen is started from a message posted to mHandler instead of
				// directly inside the click callback; the intent is rebuilt inside the runnable.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Intent it = new Intent(mContext, MainActivity.class);
					
					String api = "exchange/exchange";
					it.putExtra("showType", api);
					it.putExtra("url", MyApplication.getFunctionSignUrl(api));
					startActivity(it);
					}
				});
				break;
			}
		}
	}

	/**
	 * 查询用户资料
	 */
	public void appGetServerUserInfo(String openid) {
		Log.d(TAG, "appGetServerUserInfo: ");
		Map<String, Object> params = new HashMap<>();
		// The device id is sent only when it is non-null and non-empty; otherwise the parameter
		// map is empty.
		if(MyApplication.deviceId != null && MyApplication.deviceId.length() > 0)params.put("deviceid", MyApplication.deviceId);
		OkHttpUtil.postDataWithParame("member/userinfo", params,
				new OkHttpUtil.OnPostCallBackListener() {
					@Override
					public void OnPostCallBack(JSONObject jsonData,
							IOException e) throws JSONException {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						pullRrefresh.finishRefresh();

						if(e == null){
							Log.d(TAG, "member/userinfo OnPostCallBack: " + jsonData.toString());
							// Negative status values leave all cached and stored values unchanged.
							if (jsonData.getInt("status") >= 0) {
							JSONObject data = jsonData.getJSONObject("data");

							SharedPreferences sp = getActivity()
									.getSharedPreferences("shared_file",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = sp.edit();
							// The raw integer amount written here is replaced by the formatted
							// value written before commit.
							edit.putString("amount", "" + data.getInt("amount"));
							edit.putInt("rank", data.getInt("rank"));
							if(data.has("nickname"))edit.putString("nickname", data.getString("nickname"));
							// nickname and openid are optional and only overwrite stored values
							// when present; every other field is read with getInt or getString,
							// which throw JSONException when the key is missing.
							if(data.has("openid")){
								edit.putString("openid", data.getString("openid"));
								MyApplication.openId = data.getString("openid");
							}

							edit.putString("createTime",
									data.getString("createTime"));
							edit.putInt("ranstatek", data.getInt("state"));
							edit.putInt("gold", data.getInt("gold"));
							edit.putInt("sumIntegral",
									data.getInt("sumIntegral"));
							edit.putString("sumAmount",
									data.getString("sumAmount"));
							edit.putInt("id", data.getInt("id"));
							// amount arrives in hundredths: 1234 becomes 12.34 and is formatted as
							// "12.34"; 5 becomes "0.05".
							double val = data.getInt("amount") / 100.0;
							String amount = String.format("%.2f", val);

							
							edit.putString("amount", amount);
							edit.commit();

							// The statics are updated after the preferences commit, then
							// loadUserInfo redraws the labels from them.
							if(data.has("nickname"))MyApplication.nickName = data
									.getString("nickname");
							MyApplication.rank = data.getInt("rank");
							MyApplication.userNo = data.getInt("id");
							MyApplication.sumIntegral = data
									.getInt("sumIntegral");
							MyApplication.amount = amount;
							MyApplication.gold = data.getInt("gold");
							MyApplication.createTime = data
									.getString("createTime");

							loadUserInfo();

							// State 2 shows a dialog that cannot be dismissed by back or outside
							// taps, with the server's bannedContent text when supplied or a
							// default message.
							if (data.getInt("state") == 2) {
								String msg = "您的帐号已被封禁";
								if(data.has("bannedContent")) msg = data.getString("bannedContent");
								AlertDialog.Builder builer = new AlertDialog.Builder(
										getActivity());
								builer.setTitle("提示");

								builer.setMessage(msg);
								builer.setCancelable(false);
								builer.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// The only button ends the whole process.
												System.exit(0);
											}

										});
								AlertDialog dialog = builer.create();
								dialog.show();

							}
							}
						}else{
							Log.d(TAG, "OnPostCallBack: " +e.getLocalizedMessage());
						}
					}
				});
	}

	/**
	 * Receives QQ share results and only logs them; the result has no effect on app state.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onCancel() {
			Log.e(TAG, "share qq onCancel");
		}

		@Override
		public void onComplete(Object result) {
			Log.e(TAG, "share qq onComplete");
		}

		@Override
		public void onError(UiError error) {
			Log.e(TAG, "share qq " + error.errorMessage);
		}

	}

	/**
	 * Shared by jsShareLinkToQQ; jsShareImageToQQ creates its own instance instead.
	 */
	private BaseUiListener mUIlistener = new BaseUiListener();

	/**
	 * 保存到本地
	 * 
	 * @param appid
	 */

	private void saveShareAppid(String appid) {
		if (appid != null && appid.length() > 1) {
			DBOpenHelper dbHelper = new DBOpenHelper(getActivity());
			dbHelper.clearRecord();
			dbHelper.addRecord(appid);
		}
	}

	/**
	 * Downloads a share image into ShareData: isInvite chooses between invite_shareThumbImg and
	 * shareThumbImg, and a body that is missing or cannot be decoded falls back to the launcher
	 * icon.
	 */
	public void getImageResult(final String url, final boolean isInvite) {
		System.out.println("getImageResult:" + url);
		MyAnsyHttp.doGet(url, null, new AsyncHttpResponseHandler() {

			@SuppressLint("NewApi")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// A null body always writes shareThumbImg, even when isInvite is true, and stores
				// the icon without compression.
				if (responseBody == null) {
					Log.d(MainActivity.class.getName(), "get null image");
					ShareData.shareThumbImg = BitmapFactory.decodeResource(
							getResources(), R.drawable.ic_launcher);
				} else {
					Bitmap imgBm = BitmapFactory.decodeByteArray(responseBody,
							0, responseBody.length);
					if (imgBm == null) {
						imgBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
					}
					System.out.println("bitmap W:" + imgBm.getWidth() + " H:"
							+ imgBm.getHeight() + " size:"
							+ imgBm.getByteCount());
					// Both targets receive the output of Util.compressBitmap rather than the
					// downloaded bitmap itself.
					if (isInvite) {
						ShareData.invite_shareThumbImg = Util
								.compressBitmap(imgBm);
					} else {
						ShareData.shareThumbImg = Util.compressBitmap(imgBm);
						System.out.println("bitmap W:"
								+ ShareData.shareThumbImg.getWidth() + " H:"
								+ ShareData.shareThumbImg.getHeight()
								+ " size:"
								+ ShareData.shareThumbImg.getByteCount());
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// On failure only shareThumbImg is reset to the icon, whatever isInvite was, and
				// the shared progress dialog is dismissed.
				ShareData.shareThumbImg = BitmapFactory
						.decodeResource(getResources(), R.drawable.ic_launcher);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public Header[] getRequestHeaders() {
				return null;
			}
		});

	}

	/**
	 * 分享任务
	 */

	private void showShareView() {
		if (!mWebView.getUrl().contains("mission/appLogin")) {
			TextView tvShareTitle = (TextView) getActivity().findViewById(
					R.id.my_share_view_title);
			// MyFr shows no prices, so tvPriceAry stays unset and the title names no price
			if (tvPriceAry != null)
				tvShareTitle.setText(String.format("普通会员，好友有效阅读奖励%s金币/次",
						tvPriceAry[MyApplication.rank - 1].getText().toString()));
			LinearLayout shareLayout = (LinearLayout) getActivity()
					.findViewById(R.id.my_share_layout);
			shareLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Writes bitmap as a quality-100 JPEG at path, deleting any existing file first; exceptions
	 * are only printed, so callers carry on whether or not the file was written.
	 */
	public void SaveImage(Bitmap bitmap, String path) {
		FileOutputStream fileOutputStream = null;
		try {

			File file = new File(path);
			if (file.exists())
				file.delete();

			fileOutputStream = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally so it is released even when compress throws.
			try {
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Offers an install prompt for QQ; the positive button opens a download page through an
	 * ACTION_VIEW intent, and the dialog has no negative button.
	 */
	protected void showInstallQQDialog() {

		AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
		builer.setTitle("提示");
		builer.setMessage("分享任务需安装手机QQ");
		builer.setPositiveButton("点此前往安装", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, " download qq");

				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri
						.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.tencent.mobileqq");
				intent.setData(content_url);
				startActivity(intent);
			}

		});
		AlertDialog dialog = builer.create();
		dialog.show();

	}

	/**
	 * key is appended unencoded after the k= parameter of the group link; returns false when no
	 * installed app can handle the URI, because startActivity then throws.
	 */
	public boolean joinQQGroup(String key) {
		Intent intent = new Intent();
		intent.setData(Uri
				.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
						+ key));
		try {
			startActivity(intent);
			return true;
		} catch (Exception e) {
			// 未安装手Q或安装的版本不支持
			return false;
		}
	}
	// ===================jsHanlder 开始==========================

	/**js 分享微信链接
	 * @param scene
	 * @param title
	 * @param imgUrl
	 * @param desc
	 * @param link
	 * @param appSecrets
	 */

	@JavascriptInterface
	public void jsShareLinkToWx(final int scene, final String title, final String imgUrl, final String desc, final String link,final String appSecrets) {

		// Bridge calls arrive off the main thread, so the key lookup, dialogs and download are
		// moved to the UI thread.
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					// appSecrets is JSON whose timelineKeys (scene 1) or friendsKeys (other
					// scenes) array holds entries with package, key, name and url; the first entry
					// whose package is installed supplies the share key.
					boolean hasInstallShareApp = false;

					JSONObject obj = new JSONObject(appSecrets);
					JSONArray shareKeyArray = null;

					if (scene == 1) {
						if (obj.has("timelineKeys")) {
							shareKeyArray = obj.getJSONArray("timelineKeys");
						}
					} else {
						if (obj.has("friendsKeys")) {
							shareKeyArray = obj.getJSONArray("friendsKeys");
						}
					}
					if (shareKeyArray != null) {
						for (int i = 0; i < shareKeyArray.length(); i++) {
							JSONObject data = shareKeyArray.getJSONObject(i);
							if (Util.checkApkExist(getActivity(), data.getString("package"))) {

								ShareData.setApp_secret(data.getString("key"));
								saveShareAppid(data.getString("key"));
								hasInstallShareApp = true;
								break;
							}
						}
					}
					// When no listed package is installed, the user is prompted to install the
					// first entry's app and the share stops; with an empty array reading entry 0
					// throws JSONException, which is caught, so the share proceeds.
					if (!hasInstallShareApp && shareKeyArray != null) {
						JSONObject data = shareKeyArray.getJSONObject(0);
						String msg = "分享任务需安装" + data.getString("name") + ",安装后再次分享即可";
						jsShowInstallApp(msg, "立即免费安装", data.getString("url"));
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A failed image download ends silently: no share is sent and no message is shown.
				MyAnsyHttp.doGet(imgUrl, null, new AsyncHttpResponseHandler() {

					@SuppressLint("NewApi")
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// A missing or undecodable image is replaced by the launcher icon so the
						// share still has a thumbnail.
						Bitmap imgBm = responseBody == null ? null : BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
						if (imgBm == null) {
							imgBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
						}
						Bitmap thumbImg = Util.compressBitmap(imgBm);

						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = link;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = title;
						msg.description = desc;
						msg.setThumbImage(thumbImg);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// The current millisecond time identifies the request to the WeChat SDK.
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						req.scene = scene;
						MyApplication.WXapi.sendReq(req);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					}

					@Override
					public Header[] getRequestHeaders() {
						return null;
					}
				});

			}

		});

	}

	/**js 分享QQ链接
	 * @param scene
	 * @param title
	 * @param imgUrl
	 * @param desc
	 * @param link
	 */

	@JavascriptInterface
	public void jsShareLinkToQQ(int scene, String title, String imgUrl, String desc, String link) {
		Log.d(TAG, "jsShareLinkToQQ scene:" + scene + "  title:" + title + "   imgUrl:" + imgUrl + " desc:" + desc + "  link:" + link);
		// 创建消息
		Bundle bundle = new Bundle();
		bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		bundle.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, link);
		bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);

		if (scene == 1) {
			ArrayList<String> imgAry = new ArrayList<String>();
			imgAry.add(imgUrl);
			bundle.putStringArrayList(QQShare.SHARE_TO_QQ_IMAGE_URL, imgAry);
			MyApplication.tencent.shareToQzone(getActivity(), bundle, mUIlistener);

		} else {
			bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl);
			MyApplication.tencent.shareToQQ(getActivity(), bundle, mUIlistener);
		}
	}

	/** 微信js 分享图片
	 * @param scene
	 * @param title
	 * @param imgUrl
	 * @param desc
	 * @param appSecrets
	 */
	@JavascriptInterface
	public void jsShareImageToWx(final int scene, final String title, final String imgUrl, final String desc, final String appSecrets) {

		// Same key selection and install-prompt flow as jsShareLinkToWx, followed by an image
		// share instead of a link.
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					boolean hasInstallShareApp = false;

					JSONObject obj = new JSONObject(appSecrets);
					JSONArray shareKeyArray = null;

					if (scene == 1) {
						if (obj.has("timelineKeys")) {
							shareKeyArray = obj.getJSONArray("timelineKeys");
						}
					} else {
						if (obj.has("friendsKeys")) {
							shareKeyArray = obj.getJSONArray("friendsKeys");
						}
					}
					if (shareKeyArray != null) {
						for (int i = 0; i < shareKeyArray.length(); i++) {
							JSONObject data = shareKeyArray.getJSONObject(i);
							if (Util.checkApkExist(getActivity(), data.getString("package"))) {

								ShareData.setApp_secret(data.getString("key"));
								saveShareAppid(data.getString("key"));
								hasInstallShareApp = true;
								break;
							}
						}
					}
					if (!hasInstallShareApp && shareKeyArray != null) {
						JSONObject data = shareKeyArray.getJSONObject(0);
						String msg = "分享任务需安装" + data.getString("name") + ",安装后再次分享即可";
						jsShowInstallApp(msg, "立即免费安装", data.getString("url"));
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				MyAnsyHttp.doGet(imgUrl, null, new AsyncHttpResponseHandler() {

					@SuppressLint("NewApi")
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Bitmap imgBm = responseBody == null ? null : BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
						if (imgBm == null) {
							imgBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
						}

						Bitmap bmp = imgBm;

						// Scene 1 bypasses the SDK: the image is saved under cardPath and handed
						// to the timeline share activity as a file Uri, and a toast asks for
						// WeChat when that activity is missing.
						if (scene == 1) {
                            String file_name = MainActivity.cardPath + "/jsshare.jpg";
                            SaveImage(bmp, file_name);
                            Intent intent = new Intent();
                            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                            intent.setComponent(comp);
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.setType("image/*");
                            intent.putExtra("Kdescription", desc);
                            ArrayList<Uri> imageUris = new ArrayList<Uri>();
                            File img_file = new File(file_name);
                            imageUris.add(Uri.fromFile(img_file));
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getActivity(), "请先安装微信！", Toast.LENGTH_LONG).show();
                            }
                        }

                        else {
                            // Other scenes send the full bitmap through the SDK together with a
                            // thumbnail 120 pixels wide.
                            WXImageObject imgObj = new WXImageObject(bmp);

                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;
                            msg.title = title;
                            msg.description = desc;
                            int imgW = bmp.getWidth();
                            int imgH = bmp.getHeight();
                            // The height keeps the aspect ratio using integer division: 600x400
                            // gives 80, and 1000x333 gives 39.
                            int newH = imgH * 120 / imgW;
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, newH, true);
                            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            // Produces a transaction id of "img" followed by the current
                            // milliseconds.
                            req.transaction = buildTransaction("img");
                            req.message = msg;
                            req.scene = scene;

                            MyApplication.WXapi.sendReq(req);

                        }
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					}

					@Override
					public Header[] getRequestHeaders() {
						return null;
					}
				});

			}
		});

	}

	/**
	 * Returns the type followed by the current milliseconds, or the milliseconds alone when type
	 * is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Checks for QQ before downloading; otherwise it downloads the image, saves it under jsPath
	 * and shares the local file.
	 */
	@JavascriptInterface
	public void jsShareImageToQQ(final String imgUrl) {
		Log.d(TAG, "jsShareImageToQQ imgUrl:" + imgUrl);
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!Util.checkQQInstalled(getActivity())) {
					showInstallQQDialog();
				} else {
					MyAnsyHttp.doGet(imgUrl, null, new AsyncHttpResponseHandler() {

						@SuppressLint("NewApi")
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

							Bitmap imgBm = responseBody == null ? null : BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
							if (imgBm == null) {
								imgBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
							}

							// The same path string is used for saving and for
							// SHARE_TO_QQ_IMAGE_LOCAL_URL, so both must change together.
							SaveImage(imgBm, MainActivity.jsPath + "jsimg.jpg");

							Bundle params = new Bundle();
							params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
							params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, MainActivity.jsPath + "jsimg.jpg");
							MyApplication.tencent.shareToQQ(getActivity(), params, new BaseUiListener());
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						}

						@Override
						public Header[] getRequestHeaders() {
							return null;
						}
					});

				}
			}
		});
	}

	/**
	 * js 显示分享
	 * 
	 * @param title
	 * @param imgUrl
	 * @param desc
	 * @param link
	 * @param appSecret
	 */
	@JavascriptInterface
    public void actionShowShare(final String title, final String imgUrl, final String desc, final String link, final String appSecret) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareData.setTitle(title);
                ShareData.setImgUrl(imgUrl);
                ShareData.setDesc(desc);
                ShareData.setLink(link);
                ShareData.setApp_secret(appSecret);
                // Runs after setApp_secret, so the value read back is the one just passed in.
                saveShareAppid(ShareData.getApp_secret());
                // The download is asynchronous, so the panel can appear before shareThumbImg has
                // been updated.
                getImageResult(ShareData.getImgUrl(), false);
                showShareView();
            }

        });

    }
	
	@JavascriptInterface
	public int jsIsWifiProxy() {
		// Returns an int instead of a boolean for the script: 1 when a Wi-Fi proxy is detected,
		// otherwise 0.
		return Util.isWifiProxy(getActivity()) ? 1 : 0;
	}
  
  @JavascriptInterface
  public String jsGetAppVersion() {
      // Returns an empty string if the version lookup throws.
      String strVer = "";
      try {
          strVer = Util.getVersionName(getActivity());
      } catch (Exception e) {
          e.printStackTrace();
      }
      return strVer;
  }

  @JavascriptInterface
  public String jsGetInstallApps() {
      // Returns an empty string if the installed-app query throws.
      String str = "";
      try {
          str = Util.getIstallApps(getActivity());
      } catch (Exception e) {
          e.printStackTrace();
      }

      return str;

  }
  
  /**
   * Shows a dialog whose positive button opens sUrl through ACTION_VIEW; the share methods also
   * use it for their install prompts.
   */
  @JavascriptInterface
	public void jsShowInstallApp(final String msg, final String positiveButtonTitle, final String sUrl) {
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
				builer.setTitle("提示");
				builer.setMessage(msg);
				builer.setPositiveButton(positiveButtonTitle, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, " jsShowInstallApp");
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(sUrl);
						intent.setData(content_url);
						startActivity(intent);
					}
				});
				AlertDialog dialog = builer.create();
				dialog.show();
			}
		});
	}
	/**
	 * Opens sUrl with an ACTION_VIEW intent directly from the bridge thread, with no UI-thread
	 * hop.
	 */
	@JavascriptInterface
	public void jsOpenBrowser(final String sUrl) {
		Log.i(TAG, " jsOpenBrowser");
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(sUrl);
		intent.setData(content_url);
		startActivity(intent);
	}
	/**
	 * Starts WeChat authorisation on the UI thread behind a cancelable progress dialog.
	 */
	@JavascriptInterface
	public void jsWxLogin() {
		Log.i(TAG, " jsWxLogin");
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Stored in the static field so that later callbacks in this class can dismiss it.
				progressDialog = ProgressDialog.show(getActivity(), "", "正在启动微信...");
				progressDialog.setCancelable(true);
				// Clears the records in MyApplication.dbHelper before authorisation begins.
				MyApplication.dbHelper.clearRecord();

				Login login = new Login(getActivity(), progressDialog);
				login.sendAuth();
			}
		});
	}
	
	@JavascriptInterface
	public String jsGetClipboardText(){
		return  Util.getClipboardText(getActivity());
	}
	
	/**
	 * Plays the gold sound resource through SoundUtils.
	 */
	@JavascriptInterface
	public void jsPlayGoldSound() {
		SoundUtils.playSound(R.raw.gold);
	}
	
	
	/**
	 * Opens an article in MainActivity; the id and its detail URL are packed into a
	 * SerializableMap under the "map" extra, with showType article/detail.
	 */
	@JavascriptInterface
	public void jsOpenArticle(String articleId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", "" + articleId);
        String detail_url = MyApplication.getArticlUrlById("" + articleId);
		map.put("detail_url", detail_url);

		Intent it = new Intent(getActivity(), MainActivity.class);
		SerializableMap myMap = new SerializableMap();
		myMap.setMap(map);// 将map数据添加到封装的myMap中
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", myMap);
		it.putExtras(bundle);
		it.putExtra("showType", "article/detail");
		startActivity(it);
	}
	
	/**
	 * Switches the host activity to tab 0; the host must be a NavActivity, because the cast is
	 * unchecked.
	 */
	@JavascriptInterface
	public void jsGoHomeTab(){
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((NavActivity)getActivity()).setChoiceItem(0);
			}
		});
	}
	
	/**
	 * The boolean returned by joinQQGroup is discarded, so the page is not told whether the group
	 * link opened.
	 */
	@JavascriptInterface
	public void jsJoinQQGroup(String key){
		joinQQGroup(key);
	}
	
	/**
	 * Returns MyApplication.pushEnable to the script unchanged.
	 */
	@JavascriptInterface
	public String jsCheckPushEnable(){
		return MyApplication.pushEnable;
	}
	
	// ===================jsHanlder 结束==========================
}
