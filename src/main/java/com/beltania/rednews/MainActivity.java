/*
 * Hosts a WebView that shows articles, invitations, records and help pages, choosing the page and
 * the title from the launching intent's "showType" and "url" extras. It also exposes this activity
 * to page scripts as "androidInvoker", so pages can trigger native WeChat and QQ sharing, login,
 * the clipboard and app checks. For article pages it posts "article/info", stores the reply in the
 * static ShareData fields and downloads a thumbnail. Only when that chain finishes does
 * hasArticleInfo let the share buttons send. The invite and card flows send signed requests, save
 * images under external storage and hand them to WeChat or MyCardActivity. State is shared through
 * static fields (paths, progressDialog, thisActivity) and ShareData. The paths must be set before
 * checkAppDir runs, and the WebView must be set up before anything loads.
 */
package com.beltania.rednews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.beltania.kuaibao.R;
import com.beltania.kuaibao.db.ContentProviderShare;
import com.beltania.kuaibao.db.DBOpenHelper;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.Login;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.OkHttpUtil;
import com.beltania.rednews.util.SerializableMap;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.SoundUtils;
import com.beltania.rednews.util.Util;
import com.beltania.rednews.views.NavigationView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseActivity {
	public final String TAG = getClass().getSimpleName();
	private WebView  mWebView;
	private ImageButton btn_share_wx;
	private ImageButton btn_share_circle;
	private ImageButton btn_share_report;
	private ImageButton btn_share_help;
	private RelativeLayout rootLayout;
	private long lastTapTime;
	private int tapCount;
	public final static String CODE = "code";
	public static final String TYPE = "type";
	private View mView;
	private Handler mHandler = new Handler();
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	/**
	 * Latest created instance, assigned in onCreate. Click handlers and jsOpenArticle use it as
	 * the Context for new intents, and doFinish finishes it and clears it.
	 */
	static MainActivity thisActivity;
	private ImageView ivLoading;
	/**
	 * Directory paths under external storage, assigned in every onCreate. Static, so other classes
	 * and the download tasks read them as MainActivity.cardPath; they stay null until the first
	 * onCreate.
	 */
	public static String tmpPath;
	public static String imgPath;
	public static String cardPath;
	/**
	 * Arrays of objects with "name", "package", "key" and "url", taken from the "appSecrets" of
	 * the "article/info" reply. startShareAction scans them for the first installed package;
	 * friendsKeys serves chat shares and timelineKeys serves timeline shares.
	 */
	private JSONArray timelineKeys;
	private JSONArray friendsKeys;
	/**
	 * Timeline share mode from the server's "shareType". The value 2 makes an article timeline
	 * share go through shareImageToWx as an image; any other value sends a webpage card. It keeps
	 * its previous value when the reply has no "shareType".
	 */
	private int shareTimeLineType = 1;
	private int shareType;
	/**
	 * When non-empty, startShareAction shows this text and stops. getShareInfo resets it to null
	 * whenever it stores fresh article data.
	 */
	private String shareInfoErorMsg;
	/**
	 * Gate for article sharing. getShareInfo clears it at the start. It becomes true either when
	 * the cached ShareData already matches the reply, or when getImageResult has finished (or
	 * failed) loading the thumbnail.
	 */
	private boolean hasArticleInfo;
	/**
	 * Both are set by getInvationLink on a status 0 reply. hasInviteWxInfo gates invite chat
	 * shares in startShareAction, and hasInviteLink gates invite shares in shareToQQ.
	 */
	private boolean hasInviteWxInfo;
	private boolean hasInviteLink;
	private boolean hasInviteCircleInfo;
	
	/**
	 * Records the image URL of the last article share data that was stored.
	 */
	private String ShareImageUrl="";
	public static String jsPath;
	public Login login;
	/**
	 * One dialog shared by every instance and by static dismissDlg. Login, card generation and the
	 * failure callbacks of the network requests dismiss whichever dialog was shown last.
	 */
	public static ProgressDialog progressDialog;
	private ImageButton navbtn_rihgt;
	/**
	 * Filled by setViewPrice with the four level price labels, and null until article prices
	 * arrive. showShareView reads the label for the user's rank from it.
	 */
	private TextView[] tvPriceAry;
	
	/**
	 * currentModal starts at 0, which equals MODAL_ARTICLE. So every page follows the article
	 * share rules unless currentModal is set to MODAL_INVITE.
	 */
	private final int MODAL_ARTICLE = 0;
	private final int MODAL_INVITE = 1;
	private int currentModal;
	private Button navbtn_xx;
	private Button navbtn_left;
	private Button btnShowShare;
	private Button btnHideShare;

	private TextView nav_title;
	private long  lastGetInviteLinkTime=0;
	/**
	 * Seconds value of the "inviteImgTime" preference, reloaded from the preferences each time
	 * getInvationImages gets a reply.
	 */
	private long  lastGetInviteImageTime=0;
	/**
	 * Holds the chosen share app key. saveShareAppid and jsWxLogin write to it through clearRecord
	 * and addRecord.
	 */
	private DBOpenHelper dbHelper = new DBOpenHelper(this);
	private RefreshLayout pullRrefresh;
	/**
	 * Toggled only by showShareView and hideShareView. The right navigation button uses it to
	 * decide which of the two to call.
	 */
	private boolean isShareViewShowing;
	private NavigationView navigationView;

	@Override
	@SuppressLint("NewApi") 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated into mView so that the root layout and the WebView can be found
		// on it before setContentView's content is used elsewhere.
		mView = LayoutInflater.from(this)
				.inflate(R.layout.activity_main, null);
		setContentView(mView);
		thisActivity =this;
				
		rootLayout =(RelativeLayout)mView.findViewById(R.id.main_root_layout);
		mWebView=(WebView)mView.findViewById(R.id.main_webview);
		mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// The chrome client only logs load progress; nothing else depends on it.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				Log.d(TAG, "onProgressChanged:" + newProgress);
			}
		});
		
		// Lets HTTPS pages load HTTP sub-resources in compatibility mode. The setting exists only
		// from API 21, so older devices skip it.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		nav_title = (TextView) findViewById(R.id.main_tv_nav_title);
		navbtn_left = (Button) findViewById(R.id.main_navbtn_back);
		navbtn_xx = (Button) findViewById(R.id.main_navbtn_x);
		navbtn_rihgt = (ImageButton) findViewById(R.id.main_navbtn_right);
		// Hidden here, then set to INVISIBLE at the common setup below and made VISIBLE only for
		// article pages, which are the only pages with share data.
		navbtn_rihgt.setVisibility(View.GONE);
		
		btnShowShare = (Button) findViewById(R.id.main_btn_showshare);
		btnHideShare = (Button) findViewById(R.id.main_btn_hideShare);
		
		
		try {
			nav_title.setText("详情");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The X button always closes the activity, even when the WebView has history; the back
		// button below walks the history first.
		navbtn_xx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		navbtn_rihgt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShareViewShowing) {
					hideShareView();
				} else {
					showShareView();
				}
			}
		});
		// Each path is derived from the external storage root. For example, with a root of
		// /sdcard, tmpPath is /sdcard/kuaibao, imgPath is /sdcard/kuaibao/tmp and jsPath is
		// /sdcard/kuaibao/js.
		tmpPath = Environment.getExternalStorageDirectory().getPath()+"/kuaibao";
		imgPath = Environment.getExternalStorageDirectory().getPath()+"/kuaibao/tmp";
		cardPath = Environment.getExternalStorageDirectory().getPath()+"/kuaibao/card";
		jsPath = tmpPath+"/js";
		
		// Must run after the four paths above are assigned, because it creates exactly those
		// directories.
		checkAppDir();
		
		// Steps back through the WebView history. With no history left it closes the activity,
		// matching onKeyDown.
		navbtn_left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			}
		});

		// Opens a new instance in "commUrl" mode with a signed "member/levelInfo" URL. That mode's
		// title lookup then matches "member/levelInfo" and shows the member-level title.
		RelativeLayout leverView=(RelativeLayout)findViewById(R.id.main_share_lever_layout);
		leverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(thisActivity, MainActivity.class);
				it.putExtra("showType", "commUrl");
				String url = MyApplication.getFunctionSignUrl("member/levelInfo");
				it.putExtra("url", url);
				startActivity(it);
			}
		});
		
		btnShowShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareView();
			}
		});


		// The empty listener makes the share panel clickable, so taps inside it are consumed
		// instead of reaching views behind it.
		LinearLayout shareLayout =(LinearLayout) findViewById(R.id.main_share_layout);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		btnHideShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideShareView();
			}
		});

		btn_share_wx = (ImageButton) findViewById(R.id.share_btn_weixin);
		btn_share_circle = (ImageButton) findViewById(R.id.share_btn_weixin_circle);

		// Share type 0 is the WeChat chat (session) share and 1 is the timeline share throughout
		// startShareAction.
		btn_share_wx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startShareAction(0);
			}
		});

		btn_share_circle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startShareAction(1);
			}
		});
		
		btn_share_help = (ImageButton) findViewById(R.id.share_btn_help);
		btn_share_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(thisActivity, MainActivity.class);
				String api = "sys/help";
				it.putExtra("showType", "commUrl");
				String url = MyApplication.getFunctionSignUrl(api);
				it.putExtra("url", url);
				startActivity(it);
			}
		});

		btn_share_report = (ImageButton) findViewById(R.id.share_btn_report);
		btn_share_report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// The settings, the "androidInvoker" bridge and the cookie must be in place before the
		// WebViewClient is set and any loadUrl below runs; otherwise the first page would load
		// without them.
		initWebView();
		setWebViewCookie();
		mWebView.setWebViewClient(webViewClient);
		// Default share thumbnail until getImageResult replaces it with the downloaded article
		// image.
		ShareData.shareThumbImg =BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);

		// The "map" extra is read only in the article branch. Intents built by the level and help
		// buttons carry no map, so it is null for them.
		SerializableMap serializableMap=(SerializableMap)getIntent().getExtras().get("map");
		String showType =getIntent().getStringExtra("showType");
		
		navbtn_rihgt.setVisibility(View.INVISIBLE);
		nav_title.setText("详情");
		// Article mode: remembers the article modal, requests its share data and prices, shows the
		// share button and loads the article page built from the id.
		if (showType.equals("article/detail")) {
			HashMap<String,String> map = (HashMap)serializableMap.getMap();
			currentModal =MODAL_ARTICLE;

			String artId=map.get("id");
			String detail_url = MyApplication.getArticlUrlById(artId);
			System.out.println("article:"+artId);
			getShareInfo(artId);
			nav_title.setText("资讯详情");
			navbtn_rihgt.setVisibility(View.VISIBLE);
			mWebView.loadUrl(detail_url);
		} else if (showType.endsWith("activity/detail")) {
			String url = getIntent().getStringExtra("url");
			nav_title.setText("详情");
			mWebView.loadUrl(url);
		} else if(showType.equals("activity/noticeList")){
			String url = getIntent().getStringExtra("url");
			nav_title.setText("公告详情");
			mWebView.loadUrl(url);
		} else if(showType.equals("member/levelInfo")){
			String url = getIntent().getStringExtra("url");
			nav_title.setText("会员等级");
			mWebView.loadUrl(url);
		}else if(showType.equals("activity/inviteRecord")){
			String url = getIntent().getStringExtra("url");
			nav_title.setText("邀请记录");
			mWebView.loadUrl(url);
		}else if(showType.equals("exchange/exchange")){
			String url = getIntent().getStringExtra("url");
			nav_title.setText("提现");
			mWebView.loadUrl(url);
		}else if(showType.equals("exchange/goldRecord")){
			String url = getIntent().getStringExtra("url");
			nav_title.setText("快币明细");
			mWebView.loadUrl(url);
		}else if(showType.equals("exchange/integralRecord")){
			String url = getIntent().getStringExtra("url");
			nav_title.setText("股数明细");
			mWebView.loadUrl(url);
		}else if(showType.equals("commUrl")){
			String title = "详情";
			String url = getIntent().getStringExtra("url");
			if (url.contains("member/bindCode")) {
				title = "绑定邀请码";
			} else if (url.contains("exchange/withdrawRecord")) {
				title = "提现记录";
			} else if (url.contains("exchange/incomeRecord")) {
				title = "收益记录";
			} else if (url.contains("member/levelInfo")) {
				title = "会员等级";
			} else if (url.contains("sys/help")) {
				title = "常见问题";
			} else if (url.contains("sys/help")) {
				title = "常见问题";
			} else if (url.contains("sys/about")) {
				title = "商务合作";
			} else if (url.contains("agreement")) {
				title = "";
			} else if(url.contains("privacy.html")){
				title ="用户协议";
			} else if(url.contains("about.html")){
				title ="关于我们";
			} else if(url.contains("activity/invite")){
				title ="邀请";
			}
			if (title != null && title.length()>0) {
				nav_title.setText(title);
			}
			mWebView.loadUrl(url);
		}
	}

	/**
	 * Static so that other screens can close the shared progress dialog; it does nothing when no
	 * dialog was ever created.
	 */
	public static void dismissDlg() {
		if (progressDialog !=null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Creates each directory one level at a time with mkdir, which makes no parents. That is why
	 * tmpPath is created before its children imgPath, cardPath and jsPath. Failures are only
	 * logged, so a missing directory shows up later as failed image saves.
	 */
	private void checkAppDir() {
		try {
			Log.d(MainActivity.class.getName(), tmpPath);
			File tmpFile = new File(tmpPath);
			if (!tmpFile.exists()) {
				tmpFile.mkdir();
				if (tmpFile.exists()) {
					Log.d(TAG, "create tmp dir ok!");
				}
			}

			File imgFile = new File(imgPath);
			if (!imgFile.exists()) {
				imgFile.mkdir();
				if (imgFile.exists()) {
					Log.d(TAG, "create img dir ok!");
				}
			}
			
			File cardFile = new File(cardPath);
			if (!cardFile.exists()) {
				cardFile.mkdir();
				if (cardFile.exists()) {
					Log.d(TAG, "create card dir ok!");
				}
			}
			
			File jsFile = new File(jsPath);
			if (!jsFile.exists()) {
				jsFile.mkdir();
				if (jsFile.exists()) {
					Log.d(TAG, "create js dir ok!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initWebView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.addJavascriptInterface(this, "androidInvoker");

		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);

		String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
		Log.i(TAG, "cacheDirPath=" + cacheDirPath);

		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		mWebView.getSettings().setAppCacheEnabled(true);

		//宽面显示
		mWebView.getSettings().setLoadWithOverviewMode(false);
		mWebView.getSettings().setUseWideViewPort(true);
	}


	/**
	 * Copies the "cookie" string saved in the "shared_file" preferences into the WebView cookie
	 * store for the domain of MyApplication.cookie. Nothing is set while that cookie object is
	 * null. CookieSyncManager.createInstance has to run before getInstance().sync() can be used.
	 */
	private void setWebViewCookie(){
		try {
			Cookie cookie =MyApplication.cookie;
			CookieSyncManager.createInstance(MainActivity.this); 
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			SharedPreferences myPerferences=getSharedPreferences("shared_file", MODE_PRIVATE);
			String cookieStr= myPerferences.getString("cookie", "");


			if (cookie !=null) {
				cookieManager.setCookie(cookie.getDomain(),cookieStr);
				CookieSyncManager.getInstance().sync();//旧版本的方法
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * pauseTimers and resumeTimers act on all WebViews in the process, not only this one, so they
	 * are paired across onPause and onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mWebView.pauseTimers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.resumeTimers();
	}

	/**
	 * Removes location updates only if getLocation created the manager. The WebView is detached
	 * from the layout before destroy so that it is no longer attached when destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (locationManager !=null) {
			locationManager.removeUpdates(locationListener);
		}
		rootLayout.removeView(mWebView);
		mWebView.destroy();
		super.onDestroy();
	}

	private WebViewClient webViewClient =new  WebViewClient(){

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//本站(接口及登录页的域名)以外的网页交给系统浏览器, 不在带 androidInvoker 的 WebView 里打开
			Uri uri = Uri.parse(url);
			// Links with other schemes, and links to the API host or the index page's host, fall
			// through to loadUrl and stay in this WebView with the bridge. Returning true in both
			// branches means the WebView never handles navigation by itself.
			if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
				&& !Uri.parse(Constants.BASE_URL).getHost().equals(uri.getHost())
				&& !TextUtils.equals(Uri.parse(MyApplication.indexUrl).getHost(), uri.getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			}
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Turns network image loading on after each page finishes, so images are never left
			// blocked once a page is done.
			mWebView.getSettings().setBlockNetworkImage(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		/**
		 * 处理https请求
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
									   SslError error) { 
			// Any certificate error cancels the request, so that page or resource does not load.
			handler.cancel();
		}
	};


	/**
	 * Reads every row of the share content provider, newest "shareid" first, and logs each row's
	 * id and "shareappid". str keeps the last row read; failures, including a null cursor, end up
	 * in the catch.
	 */
	private void testDB() {
		try {
			String str ="";
			//查询数据
			Cursor mcCursor = getContentResolver().query(Uri.parse(ContentProviderShare.shareUri),null,null,null,"shareid desc");
		
			//循环游标，如果不为空
			while (mcCursor.moveToNext())
			{
				str=mcCursor.getString(mcCursor.getColumnIndex("shareappid"));
				Log.i("ContentTest", "shareid="+mcCursor.getInt(0)+",shareappid="+mcCursor.getString(1));
			}
			
			str.length();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores null ids and ids shorter than two characters; for example "a" is never stored.
	 * Otherwise the stored key is replaced with this one.
	 */
	private void saveShareAppid(String appid){
		if (appid !=null && appid.length() > 1) {
			dbHelper.clearRecord();
			dbHelper.addRecord(appid);
		}
	}
	
	/**
	 * Posts "article/info" for the article. Any status of 0 or more shows the price panel and
	 * fills the prices. It then either keeps the cached ShareData, when the reply matches it and
	 * the keys are loaded, or stores the new data and starts the thumbnail download. Article
	 * sharing is unlocked only after that download finishes.
	 */
	private void getShareInfo(final String articleId) {
		hasArticleInfo = false;
		// Written before the request so that a share retry from startShareAction asks for the same
		// article again.
		ShareData.articleID= articleId;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("articleid", articleId);
		
		OkHttpUtil.postDataWithParame("article/info", map, new OkHttpUtil.OnPostCallBackListener() {
			@Override
			public void OnPostCallBack(JSONObject jsonData, IOException error) throws JSONException {
				if (error == null) {
					Log.d(TAG, "OnPostCallBack: "+jsonData.toString());
					int status=jsonData.getInt("status");
					if (status >= 0) {
						showSharePriceView();
						JSONObject data =jsonData.getJSONObject("data");
						String slink =data.getString("link");
						String sImgurl =data.getString("imgUrl");
						
						JSONArray viewPriceList = data.getJSONArray("viewPriceList");
						setViewPrice(viewPriceList);
						
						// The cache counts as current only if the title, link, image URL and
						// description all match the reply and a thumbnail and the timeline keys
						// already exist. In that case no thumbnail download is needed and sharing
						// is unlocked at once.
						if (ShareData.articleID != null && ShareData.title != null && ShareData.link != null
							&& ShareData.imgUrl != null && ShareData.desc != null
							&& articleId.equals(ShareData.articleID)
							&& ShareData.title .equals(data.getString("title"))
							&& ShareData.link.equals(slink)
							&& ShareData.imgUrl.equals(sImgurl)
							&& ShareData.desc.equals(data.getString("desc"))
							&& ShareData.shareThumbImg != null
							&& timelineKeys != null
							) {
							hasArticleInfo = true;
						}else{
							ShareData.setTitle(data.getString("title"));
							ShareData.setImgUrl(data.getString("imgUrl"));
							ShareData.setDesc(data.getString("desc"));
							ShareData.setLink(data.getString("link"));
							// A missing "linkT" is stored as null, so an old alternate link from a
							// previous article is never reused for a chat share.
							if (data.has("linkT")) {
								ShareData.setLinkT(data.getString("linkT"));
							} else {
								ShareData.setLinkT(null);
							}
							
							// hasArticleInfo stays false until this download reports success or
							// failure, so share taps made meanwhile only show the loading toast
							// and refetch.
							getImageResult(ShareData.getImgUrl(), false);
							ShareImageUrl = ShareData.getImgUrl();
							shareInfoErorMsg =null;
							
							// Both key arrays are cleared before reparsing. When the reply has no
							// "appSecrets" they stay null, and startShareAction then only checks
							// that QQ is installed.
							timelineKeys =null;
							friendsKeys = null;

							if (data.has("shareType")) {
								shareTimeLineType = data.getInt("shareType");
							}
							
							if (data.has("appSecrets")) {
								JSONObject appSecrets =data.getJSONObject("appSecrets");
								timelineKeys=appSecrets.getJSONArray("timelineKeys");
								if (appSecrets.has("friendsKeys")) {
									friendsKeys=appSecrets.getJSONArray("friendsKeys");
									
									// Logs the name of the first chat key entry as a check that
									// the array parsed.
									JSONObject o =friendsKeys.getJSONObject(0);
									Log.d(TAG,o.getString("name"));
								}
								
							}
						}
					} else {
						// A negative status shows the server's "msgContent" text, and the share
						// state stays unready.
						Toast.makeText(MainActivity.this, jsonData.getString("msgContent"), Toast.LENGTH_LONG).show();
					}
				} else {
					Log.d(TAG, "OnPostCallBack: "+error.getLocalizedMessage());
				}
			}
		});
	}
	
	/**
	 * MyApplication.rank is used as a 1-based index into four icons and four labels, so it must be
	 * from 1 to 4. That level gets the highlighted icon and black text. Prices arrive in cents and
	 * are shown in yuan with two decimals; for example "150" becomes 1.5 and then "￥1.50".
	 */
	private void setViewPrice(JSONArray priceAry){
		ImageView iv1 =(ImageView)findViewById(R.id.main_iv_level1);
		ImageView iv2 =(ImageView)findViewById(R.id.main_iv_level2);
		ImageView iv3 =(ImageView)findViewById(R.id.main_iv_level3);
		ImageView iv4 =(ImageView)findViewById(R.id.main_iv_level4);
		ImageView[] ivAry ={iv1,iv2,iv3,iv4};
		ivAry[MyApplication.rank-1].setImageResource(new int[]{
				R.drawable.vip1_h,
				R.drawable.vip2_h,
				R.drawable.vip3_h,
				R.drawable.vip4_h}[MyApplication.rank-1]);
		
		TextView tvPrice1 =(TextView)findViewById(R.id.main_tv_level1);
		TextView tvPrice2 =(TextView)findViewById(R.id.main_tv_level2);
		TextView tvPrice3 =(TextView)findViewById(R.id.main_tv_level3);
		TextView tvPrice4 =(TextView)findViewById(R.id.main_tv_level4);
		TextView[] aryTv = {tvPrice1,tvPrice2,tvPrice3,tvPrice4};
		tvPriceAry =aryTv;
		aryTv[MyApplication.rank-1].setTextColor(Color.BLACK);
		
		for (int i = 0; i < priceAry.length(); i++) {
			String tmp =null;
			try {
				tmp = priceAry.get(i).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			double val =Integer.parseInt(tmp)/100.0;
			aryTv[i].setText(String.format("\uffe5%.2f", val));
			// At most four prices are shown, one per label, however long the array is.
			if (i == 3) {
				break;
			}
		}
	}


	private void hideShareView(){
		isShareViewShowing =false;
		LinearLayout shareLayout=(LinearLayout)findViewById(R.id.main_share_layout);
		shareLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows only the price panel; the share buttons panel is shown separately by showShareView.
	 */
	private void showSharePriceView(){
		LinearLayout shareLayout=(LinearLayout)findViewById(R.id.main_share_price_panel);
		shareLayout.setVisibility(View.VISIBLE);
	}
	
	private void showShareView() {
		String url = mWebView.getUrl();
		// The panel is never shown while the WebView is on a login page whose URL contains
		// "mission/appLogin".
		if(!url.contains("mission/appLogin")){
			isShareViewShowing =true;
			TextView tvShareTitle=(TextView)findViewById(R.id.share_view_title);
			if (tvPriceAry != null) {//价格未加载时保留默认标题
				// For example, at rank 2 with the second label reading "￥0.80", the title reads
				// VIP2 with a reward of ￥0.80 per read.
				tvShareTitle.setText(String.format("当前VIP%d，好友有效阅读奖励%s元/次", MyApplication.rank,tvPriceAry[MyApplication.rank-1].getText().toString()));
			}
			LinearLayout shareLayout=(LinearLayout)findViewById(R.id.main_share_layout);
			shareLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The button opens the QQ download page in whatever app handles ACTION_VIEW; the dialog has no
	 * other action.
	 */
	protected void showInstallQQDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("提示");
		builer.setMessage("分享任务需安装手机QQ");
		builer.setPositiveButton("点此前往安装", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, " download qq");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.tencent.mobileqq");
				intent.setData(content_url);
				startActivity(intent);
			}
		});
		
		AlertDialog dialog = builer.create();
		dialog.show();
	}
	
	
	
	/**
	 * Time in milliseconds of the last images request, used by getInvationImages to allow one
	 * request per minute.
	 */
	private long last_getInvationImageTime = 0;
	/**
	 * Users who are not logged in are sent to WelComeActivity and this screen closes. Otherwise
	 * each readiness check that fails starts a reload and returns, so the user has to tap again
	 * once the data arrives. When ready, the method records the channel, reports the share, picks
	 * an installed share app key and sends a WeChat request.
	 */
	private void startShareAction(int shareType){
		if (!MyApplication.checkIsLogin()) {
			Intent intent = new Intent(this,WelComeActivity.class);
			startActivity(intent);
			finish();
		}else{
			if (currentModal == MODAL_ARTICLE) {
				if (shareInfoErorMsg != null && shareInfoErorMsg.length() > 0) {
					Toast.makeText(this, shareInfoErorMsg, Toast.LENGTH_SHORT).show();
					return ;
				}
				if (!hasArticleInfo) {
					Toast.makeText(this, "正在加载，请稍后再试！", Toast.LENGTH_SHORT).show();
					getShareInfo(ShareData.articleID);
					return;
				}
			} else if (currentModal == MODAL_INVITE){
				if (shareType == 0) {
					if (!hasInviteWxInfo) {
						Toast.makeText(this, "正在加载中，请稍后再试！", Toast.LENGTH_SHORT).show();
						getInvationLink();
						return;
					}
				} else {
					// An invite timeline share needs a caption, taken from memory or from the
					// "timeline_title" preference, and at least one downloaded image in imgPath.
					SharedPreferences SP= getSharedPreferences("shared_file", MODE_PRIVATE);
					if (ShareData.timeline_title == null) {
						ShareData.timeline_title = SP.getString("timeline_title", "");
					}
					
					File file = new File(imgPath);
					if (file.listFiles() == null || file.listFiles().length ==0 
						|| ShareData.timeline_title .length() == 0) {
						Toast.makeText(this, "正在加载图片，请稍后再试！", Toast.LENGTH_SHORT).show();
						getInvationImages();
						return;
					}
					
				}
			}
			
			// Recorded before shareReport so that the report sees which channel is being used.
			ShareData.shareChannel = shareType;
			
			// Article shares report "news_share", invite chat shares "invate_link" and invite
			// timeline shares "invate_imgs". Invites also reset articleID to "0".
			String flagType="news_share";
			if (currentModal == MODAL_INVITE) {
				if (shareType == 0) {
					flagType ="invate_link";
				} else {
					flagType ="invate_imgs";
				}
				ShareData.articleID ="0";
			}
			ShareData.shareReport(getApplicationContext(),flagType);
			
			// Invite timeline shares send every file in imgPath as one multi-image intent to the
			// WeChat timeline component, with the caption in "Kdescription". If WeChat is missing,
			// the ActivityNotFoundException becomes a toast.
			if (currentModal == MODAL_INVITE && shareType == 1) {
				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
				intent.setComponent(comp);
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("image/*");
				intent.putExtra("Kdescription", ShareData.timeline_title);

				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				File[] files = new File(imgPath).listFiles();
				//创建图片对象添加到集合中
				for (File f : files) {
					imageUris.add(Uri.fromFile(f));						
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				///然后直接调用系统分享
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "请先安装微信！", Toast.LENGTH_LONG).show();
				}
			} else {
				// The first entry whose "package" is installed wins; its "key" becomes the app
				// secret and is stored. For example, with entries A (not installed) and B
				// (installed), B's key is used. If none is installed, the first entry's name and
				// URL drive an install prompt and nothing is sent.
				if (friendsKeys != null && timelineKeys !=null) {
					
					try {
						boolean hasInstallShareApp = false;
						if (shareType == 0) {
							if (friendsKeys !=null) {
								for (int i = 0; i < friendsKeys.length(); i++) {
									JSONObject data =friendsKeys.getJSONObject(i);
									if (Util.checkApkExist( this, data.getString("package"))) {
										ShareData.setApp_secret(data.getString("key"));
										saveShareAppid(data.getString("key"));
										hasInstallShareApp = true;
										break;
									}
								}
							}
							
							if (!hasInstallShareApp) {
								JSONObject data =friendsKeys.getJSONObject(0);
								String msg = "分享任务需安装"+data.getString("name")+",安装后再次分享即可";
								jsShowInstallApp(msg, "立即免费安装", data.getString("url"));
								return;
							}

						} else {
							if (timelineKeys !=null) {
								for (int i = 0; i < timelineKeys.length(); i++) {
									JSONObject data =timelineKeys.getJSONObject(i);
									if (Util.checkApkExist( this, data.getString("package"))) {
										ShareData.setApp_secret(data.getString("key"));
										saveShareAppid(data.getString("key"));
										hasInstallShareApp = true;
										break;
									}
								}
							}
							if (!hasInstallShareApp) {
								JSONObject data =timelineKeys.getJSONObject(0);
								String msg = "分享任务需安装"+data.getString("name")+",安装后再次分享即可";
								jsShowInstallApp(msg, "立即免费安装", data.getString("url"));
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else {
					// Without server keys, sending requires only that QQ is installed.
					if (!Util.checkQQInstalled(this)) {
						showInstallQQDialog();
						return;
					}
				}

				// Invite shares send the invite link, title, description and thumbnail loaded by
				// getInvationLink, to chat or to the timeline depending on shareType.
				if (currentModal== MODAL_INVITE) {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = ShareData.invite_link;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = ShareData.invite_title;
					msg.description = ShareData.invite_desc;
					msg.setThumbImage(ShareData.invite_shareThumbImg);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// Millisecond timestamps make each request's transaction id unique enough to
					// tell callbacks apart.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					req.scene = shareType == 0 ? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
					MyApplication.WXapi.sendReq(req);
				} else {
					if (shareType == 0) {
						WXWebpageObject webpage = new WXWebpageObject();
						//获取分开界面title 替换的连接
						String linkT =ShareData.getLinkT();
						// An empty or null linkT falls back to the normal link.
						if (linkT !=null && linkT.length() > 0) {
							webpage.webpageUrl = linkT;
						} else {
							webpage.webpageUrl = ShareData.getLink();
						}

						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = ShareData.getTitle();
						msg.description = ShareData.getDesc();
						msg.setThumbImage(ShareData.shareThumbImg);

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneSession;
						MyApplication.WXapi.sendReq(req);
					} else {
						// Mode 2 shares the article image to the timeline, with the description
						// and the link joined by a newline as the caption. The stored app secret
						// is passed as the key list.
						if (shareTimeLineType == 2) {
							String desc =ShareData.getDesc()+"\n"+ShareData.getLink();
							shareImageToWx(1,desc,ShareData.getImgUrl(),desc,ShareData.getApp_secret());
						} else {
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = ShareData.getLink();
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = ShareData.getTitle();
							msg.description = ShareData.getDesc();
							msg.setThumbImage(ShareData.shareThumbImg);

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
							MyApplication.WXapi.sendReq(req);
						}
					
					}
				}
				
			}
		}
	}
	
	/**
	 * Downloads an image, decodes it and falls back to the launcher icon when the bytes are not an
	 * image. It then compresses it into the invite thumbnail or the article thumbnail. Article
	 * loads always end by setting hasArticleInfo, even on an empty body or a failure, so sharing
	 * never stays blocked.
	 */
	public void getImageResult(String url,final boolean isInvite) {
		System.out.println("getImageResult:"+url);
		MyAnsyHttp.doGet(url, null, new AsyncHttpResponseHandler() {

			@SuppressLint("NewApi") 
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] res) {
				if (res == null) {
					Log.d(MainActivity.class.getName(), "get null image");
					if (currentModal == MODAL_ARTICLE){
						ShareData.shareThumbImg =BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
						hasArticleInfo = true;
					}
					return;
				}
				
				Bitmap imgBm =BitmapFactory.decodeByteArray(res, 0, res.length);
				if (imgBm == null) {//不是图片时用默认图
					imgBm =BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
				}
				System.out.println("bitmap W:"+imgBm.getWidth()+" H:"+imgBm.getHeight()+" size:"+imgBm.getByteCount());
				if (isInvite) {
					ShareData.invite_shareThumbImg =Util.compressBitmap(imgBm);
				} else {
					ShareData.shareThumbImg =Util.compressBitmap(imgBm);
					System.out.println("bitmap W:"+ShareData.shareThumbImg.getWidth()+" H:"+ShareData.shareThumbImg.getHeight()+" size:"+ShareData.shareThumbImg.getByteCount());
					hasArticleInfo = true;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] res,
					Throwable error) {
				// On failure the article thumbnail falls back to the icon even for invite loads,
				// and the shared progress dialog is closed.
				ShareData.shareThumbImg =BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
				if (currentModal == MODAL_ARTICLE) {
					hasArticleInfo = true;
				}
				if (progressDialog !=null) {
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
	 * Clears both invite flags and resets the invite thumbnail, then posts a signed
	 * "app/invate/link" request. On status 0 it stores the invite texts and app secret, sets both
	 * flags and downloads the invite thumbnail.
	 */
	private void getInvationLink(){
		hasInviteWxInfo =false;
		hasInviteLink =false;
		ShareData.invite_shareThumbImg =BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
		RequestParams params = new RequestParams();
		// The timestamp is in seconds, and the same value goes into both the parameters and the
		// signed string.
		Long tsLong = System.currentTimeMillis() / 1000;
		params.put("account", "YOUR_WX_ACCOUNT_ID");
		params.put("channel", "app");
		params.put("openid", MyApplication.openId);
		params.put("timestamp", tsLong);
		// The signed string lists account, channel, openid and timestamp in that order, then the
		// key, and MD5.sign hashes it. The values must match the posted parameters exactly, or the
		// signature will not match them.
		String keyStr="account=YOUR_WX_ACCOUNT_ID&channel=app&openid=" + MyApplication.openId + "&timestamp=" + tsLong
				+ "&key=YOUR_SIGN_KEY";
		String signStr = MD5.sign(keyStr);
		params.put("sign", signStr);
		MyAnsyHttp.post("app/invate/link", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] res) {
				String strResult = new String(res);
				try {
					JSONObject obj = new JSONObject(strResult);
					int status = obj.getInt("status");
					// Only status 0 counts as success here, unlike "article/info", which accepts
					// any status of 0 or more.
					if (status == 0) {
						hasInviteWxInfo = true;
						hasInviteLink = true;
						Log.d(TAG, "hasInviteWxInfo");
						JSONObject data = obj.getJSONObject("data");
						ShareData.invite_title = data.getString("title");
						ShareData.invite_imgUrl = data.getString("imgUrl");
						ShareData.invite_desc = data.getString("desc");
						ShareData.invite_link = data.getString("link");
						ShareData.setApp_secret(data.getString("appSecret"));
						saveShareAppid(ShareData.getApp_secret());
						getImageResult(ShareData.invite_imgUrl, true);
					} else {
						Util.showMessageDialog(MainActivity.this, obj.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] res,
					Throwable error) {
				if (progressDialog !=null) {
					progressDialog.dismiss();
				}
				System.out.println("onFailure");
				if (res !=null) {
					String strResult = new String(res);
					if (strResult !=null) {
						Util.showMessageDialog(MainActivity.this, strResult);
					}
				}
			}
		});
	}
	
	/**
	 * For example, a call 30 seconds after the last request is ignored because 30 is under 60,
	 * while one 61 seconds later goes through. The time is stored before sending, so a failed
	 * request also blocks retries for a minute.
	 */
	private void getInvationImages() {
		long currTime = System.currentTimeMillis();
		// at most one request per 60 seconds
		if ((currTime - last_getInvationImageTime)/1000 < 60) {
			Log.i(TAG, "ignore  getInvationImages!");
			return;
		}
		
		Log.i(TAG, "getInvationImages!");
		last_getInvationImageTime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		Long tsLong = System.currentTimeMillis() / 1000;
		params.put("account", "YOUR_WX_ACCOUNT_ID");
		params.put("channel", "app");
		params.put("openid", MyApplication.openId);
		params.put("timestamp", tsLong);
		String keyStr="account=YOUR_WX_ACCOUNT_ID&channel=app&openid=" + MyApplication.openId + "&timestamp=" + tsLong
				+ "&key=YOUR_SIGN_KEY";
		String signStr = MD5.sign(keyStr);
		params.put("sign", signStr);
		MyAnsyHttp.post("app/invate/imgs", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] res) {
				String strResult = new String(res);
				// Unescaping runs twice, so a body escaped twice becomes plain JSON. For example,
				// the text \\n becomes \n after the first pass and a real newline after the
				// second.
				strResult= StringEscapeUtils.unescapeJava(strResult);
				strResult= StringEscapeUtils.unescapeJava(strResult);
				System.out.println(strResult);
				
				try {
					JSONObject obj = new JSONObject(strResult);
					int status = obj.getInt("status");
					if (status == 0) {
						Log.d(TAG, "hasInviteWxInfo");
						JSONObject data = obj.getJSONObject("data");
						ShareData.timeline_title = data.getString("title");
						JSONArray jsonArray = data.getJSONArray("imgs");
						ShareData.images = new ArrayList<String>();
						
						for (int i = 0; i < jsonArray.length(); i++) {
							String tmp = jsonArray.get(i).toString();
							ShareData.images.add(tmp);
						}
						
						// The download is skipped when the number of files already in imgPath
						// equals the number of URLs and the last download was under 7200 seconds
						// ago. For example, 5 URLs, 5 files and a download 3600 seconds ago means
						// no download. Otherwise the new time and caption are saved first and
						// every image is fetched again.
						SharedPreferences SP= getSharedPreferences("shared_file", MODE_PRIVATE);
						lastGetInviteImageTime =SP.getLong("inviteImgTime", 0);
						long curr_sec = System.currentTimeMillis()/1000;
						
						File[] files = new File(imgPath).listFiles();
						if (files !=null 
							&& ShareData.images !=null
							&& files.length == ShareData.images.size()
							&& (curr_sec-lastGetInviteImageTime) < 7200) {
							Log.i(TAG, "ignore  download InvationImages!");
						} else {
							Log.i(TAG, "download InvationImages!");
							SharedPreferences.Editor editor = SP.edit();
							editor.putLong("inviteImgTime",curr_sec);
							editor.putString("timeline_title", ShareData.timeline_title);
							editor.commit();
							downloadImages( getBaseContext());
						}
					} else {
						Util.showMessageDialog(MainActivity.this, obj.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] res,
					Throwable error) {
				if (progressDialog !=null) {
					progressDialog.dismiss();
				}
				System.out.println("onFailure");
				if (res !=null) {
					String strResult = new String(res);
					if (strResult !=null) {
						Util.showMessageDialog(MainActivity.this, strResult);
					}
				}
			}
		});
	}
	
	/**
	 * downloadCardImagesTime limits card downloads to one per second. lastDownloadCardTime holds
	 * the seconds of the last card request and lives only in this instance. myCardShowing keeps
	 * MyCardActivity from being opened twice for one request.
	 */
	private long downloadCardImagesTime =0;
	private long lastDownloadCardTime = 0;
	private boolean myCardShowing = false;
	/**
	 * Shows the saved card directly when card.jpg exists and the last request was under 1800
	 * seconds ago. Because lastDownloadCardTime starts at 0 in each new instance, the first call
	 * in a fresh activity always requests a new card. Otherwise it shows a progress dialog and
	 * posts a signed "app/invate/card" request, whose reply leads to downloadCardImages.
	 */
	public void getMyCardImages(final Context context){
		Log.d(TAG, "getMyCardImages");
		myCardShowing =false;
		File file = new File(cardPath+"/card.jpg");
		long currSec =System.currentTimeMillis()/1000;
		if (file.exists()
			&& (currSec-lastDownloadCardTime < 1800)) {
			Log.d(TAG, "in 30 min, show direct!");
			ShareData.cardImg =Util.readBitmapFromFile(cardPath+"/card.jpg");
			Log.d(TAG + " getMyCardImages", "start MyCardActivity");
			Intent it = new Intent(this, MyCardActivity.class);
			startActivity(it);
			myCardShowing =true;
		} else {
			if (!myCardShowing) {
				progressDialog = ProgressDialog.show(this, "", "正在生成中...");
				progressDialog.setCancelable(true);
			}
			
			Log.d(TAG, "app/invate/card");
			RequestParams params = new RequestParams();
			Long tsLong = System.currentTimeMillis() / 1000;
			lastDownloadCardTime = tsLong;
			params.put("account", "YOUR_WX_ACCOUNT_ID");
			params.put("os", "AOS");
			params.put("openid", MyApplication.openId);
			params.put("timestamp", tsLong);
			// This request signs account, openid, os and timestamp in alphabetical order, then the
			// key, matching the posted parameters.
			String keyStr="account=YOUR_WX_ACCOUNT_ID&openid=" + MyApplication.openId + "&os=AOS&timestamp=" + tsLong + "&key=YOUR_SIGN_KEY";
			String signStr = MD5.sign(keyStr);
			params.put("sign", signStr);
			
			MyAnsyHttp.post("app/invate/card", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] res) {
					String strResult = new String(res);
					strResult= StringEscapeUtils.unescapeJava(strResult);
					strResult= StringEscapeUtils.unescapeJava(strResult);
					System.out.println(strResult);
					
					try {
						JSONObject obj = new JSONObject(strResult);
						int status = obj.getInt("status");
						if (status == 0) {
							JSONObject data = obj.getJSONObject("data");
							ShareData.qrCodeImg = data.getString("qrCodeImg");
							ShareData.qrBgImg = data.getString("bgImg");
							ShareData.setApp_secret(data.getString("appSecret"));
							saveShareAppid(ShareData.getApp_secret());
							
							// On status 0 the QR code and background URLs and the app secret are
							// stored, and then both images are fetched.
							downloadCardImages(context);
						} else {
							if (progressDialog !=null) {
								progressDialog.dismiss();
							}
							Util.showMessageDialog(context, obj.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] res,
						Throwable error) {
					if (progressDialog !=null) {
						progressDialog.dismiss();
					}
					System.out.println("onFailure");
					if (res !=null) {
						String strResult = new String(res);
						if (strResult !=null) {
							Util.showMessageDialog(context, strResult);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Ignores calls made within 1000 ms of the previous one, creates the card directory if needed
	 * and starts both image downloads, which finish in any order.
	 */
	public void downloadCardImages(Context context){
		if (System.currentTimeMillis()-downloadCardImagesTime<1000) {
			return;
		}
		
		downloadCardImagesTime=System.currentTimeMillis();
		Log.d(TAG, "downloadCardImages");
		File file = new File(MainActivity.cardPath);
		if (!file.exists()) {
			file.mkdir();
		}
		getCardImageResult(ShareData.qrBgImg,"qrBgImg.jpg");
		getCardImageResult(ShareData.qrCodeImg,"qrCodeImg.jpg");
		
	}

	/**
	 * Saves each downloaded image under cardPath. After each save, once the directory holds at
	 * least two files, it merges the background and the QR image into card.jpg, closes the dialog
	 * and opens MyCardActivity the first time only.
	 */
	public void getCardImageResult(String url, final String saveFilename) {
		System.out.println("getImageResult:"+url);
		MyAnsyHttp.doGet(url, null, new AsyncHttpResponseHandler() {

			@SuppressLint("NewApi") 
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] res) {
				if (res == null) {
					Log.d(MainActivity.class.getName(), "get null image");
					return;
				}
				
				Bitmap imgBm =BitmapFactory.decodeByteArray(res, 0, res.length);
				SaveImage(imgBm, cardPath+"/" + saveFilename);
				Log.d(TAG, "card image saved!"  );
				File file = new File(cardPath);
				File[] files = file.listFiles();
				//如果2张图片都下载好了，就合成
				if (files != null && files.length >= 2) {
					Log.d(TAG, "file count ="+files.length);
					Bitmap bmpBg=BitmapFactory.decodeFile(cardPath + "/qrBgImg.jpg");
					Bitmap bmpQr=BitmapFactory.decodeFile(cardPath + "/qrCodeImg.jpg");
					ShareData.cardImg= Util.createBitmap(bmpBg, bmpQr);
					SaveImage(ShareData.cardImg,cardPath+"/card.jpg");
					if (progressDialog !=null) {
						progressDialog.dismiss();
					}
					if (!myCardShowing ) {
						myCardShowing = true;
						Log.d(TAG + " imgHandler", "start MyCardActivity");
						Intent it = new Intent(MainActivity.this, MyCardActivity.class);
						startActivity(it);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] res,
					Throwable error) {
			}

			@Override
			public Header[] getRequestHeaders() {
				return null;
			}
		});
	}	

	/**
	 * Empties imgPath, then starts one task per URL. Each name is the number i plus the current
	 * millis, added as longs rather than joined as text: for example, i = 2 at millis 1000 gives
	 * "1002.jpg".
	 */
	public void downloadImages(Context context) {
		Log.i(TAG, "downloadImages....");
		File file = new File(MainActivity.imgPath);
		deleteAllFiles(file);
		for (int i = 0; i < ShareData.images.size(); i++) {
			//获取图片名称
			new DownloadImgTask(imgPath).execute(ShareData.images.get(i),(i+System.currentTimeMillis())+".jpg");
		}
	}
	
	/**
	 * Created on the main thread, so onPostExecute's messages run there. What 100 comes from
	 * imgPath downloads and only logs the file count against the number of URLs. What 200 comes
	 * from cardPath downloads and merges the card, as getCardImageResult does.
	 */
	Handler imgHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what ==100) {//邀请好友大赛的
				Log.d(TAG, "share image saved!"  );
				File file = new File(imgPath);
				File[] files = file.listFiles();
				Log.i(TAG, "file count:"+(files == null ? 0 : files.length)+"  need:"+ShareData.images.size()  );
				if (files != null && files.length >= ShareData.images.size()) {
					Log.d( TAG, "hasInviteCircleInfo = true" );
				}
			} else if(msg.what ==200){//我的名片
				Log.d(TAG, "card image saved!"  );
				File[] files = new File(cardPath).listFiles();
				//如果2张图片都下载好了，就合成
				if (files != null && files.length >= 2) {
					Log.d(TAG, "file count ="+files.length);
					Bitmap bmpBg=BitmapFactory.decodeFile(cardPath + "/qrBgImg.jpg");
					Bitmap bmpQr=BitmapFactory.decodeFile(cardPath + "/qrCodeImg.jpg");
					ShareData.cardImg= Util.createBitmap(bmpBg, bmpQr);
					SaveImage(ShareData.cardImg, cardPath+"/card.jpg");
					if (progressDialog !=null) {
						progressDialog.dismiss();
					}
					if (!myCardShowing ) {
						myCardShowing = true;
						Log.d(TAG + " imgHandler", "start MyCardActivity");
						Intent it = new Intent(MainActivity.this, MyCardActivity.class);
						startActivity(it);
					}
				}
			}
		};
	};
	
	/**
	 * Blocking GET with a 6-second connect timeout, so it must run off the main thread, as it does
	 * in doInBackground. It returns null when the request throws or the body does not decode as a
	 * bitmap.
	 */
	public Bitmap GetImageInputStream(String imageurl) { 
		URL url;
		HttpURLConnection connection = null; 
		Bitmap bitmap=null; 
		try { 
			url = new URL(imageurl); 
			connection=(HttpURLConnection)url.openConnection(); 
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(6000); 
			connection.setDoInput(true); 
			connection.setUseCaches(false);
			InputStream inputStream = connection.getInputStream(); 
			bitmap= BitmapFactory.decodeStream(inputStream);
			inputStream.close(); 
		} catch (Exception e) { 
			e.printStackTrace();
		} 
		
		if (bitmap ==null) {
			Log.d(TAG, "GetImageInputStream return null");
		}
		
		return bitmap; 
	}


	/**
	 * Deletes any existing file, then writes the bitmap as JPEG at quality 100. A null bitmap or a
	 * write error throws inside the try and is only logged.
	 */
	public void SaveImage(Bitmap bitmap,String path) {
	        try {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
				
				FileOutputStream fileOutputStream = new FileOutputStream(path);    
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				} finally {
					fileOutputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Takes the image URL as params[0] and the file name as params[1]. When the direct fetch fails
	 * it starts an asynchronous GET. That GET finishes after onPostExecute, so the handler may be
	 * told before that file exists.
	 */
	private class DownloadImgTask extends AsyncTask<String, Integer, Void>{
		private String saveDir;
		
		public DownloadImgTask(String dir){
			saveDir =dir;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String imgurl = params[0];
			final String filename = params[1];
			
			Bitmap bitmap = GetImageInputStream(imgurl);
			if (bitmap != null) {
				SaveImage(bitmap, saveDir+"/" +filename);
			} else {
				MyAnsyHttp.doGet(imgurl, null, new AsyncHttpResponseHandler() {

					@SuppressLint("NewApi") 
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] res) {
						if (res == null) {
							Log.d(MainActivity.class.getName(), "doget card null image");
							return;
						}
						Log.d(MainActivity.class.getName(), "doget card image");
						Bitmap imgBm =BitmapFactory.decodeByteArray(res, 0, res.length);
						SaveImage(imgBm, saveDir+"/" +filename);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] res,
							Throwable error) {
					}

					@Override
					public Header[] getRequestHeaders() {
						return null;
					}
				});
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Message message = new Message();
			// The directory picks the message code; a task for any other directory sends what 0,
			// which the handler ignores.
			if (saveDir.equals(imgPath)) {
				message.what = 100;
			} else if(saveDir.equals(cardPath)) {
				message.what = 200;
			}
			imgHandler.sendMessage(message);
		}
		
	}

	/**
	 * Acts only on paths containing imgPath, deleting its contents recursively but never the root
	 * itself. Plain files are passed to the recursion too, where listFiles returns null, before
	 * being deleted.
	 */
	private void deleteAllFiles(File root) {
		if (root.getPath().contains(imgPath)) {
			File[] files = root.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) { // 判断是否为文件夹
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
						}
					} else if (f.exists()) { // 判断是否存在
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * While the WebView has history, the back key hides the share panel and goes back a page.
	 * Otherwise the default behaviour closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mWebView.canGoBack()) {
			hideShareView();
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Static, so other screens can close the latest instance; it then clears the reference so a
	 * second call does nothing.
	 */
	public static void doFinish(){
		if (thisActivity !=null) {
			thisActivity.finish();
			thisActivity=null;
		}
	}
	
	

	/**
	 * Neither the back key nor an outside touch closes this dialog; only its button does.
	 */
	private void verifyDialog(String msg){
		final Dialog dialog = new Dialog(this,R.style.popupDialog);
		dialog.setContentView(R.layout.dialog_share);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		Button okBtn = (Button)dialog.getWindow().findViewById(R.id.dismissBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog != null&& dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
		if(dialog != null && !dialog.isShowing()){
			dialog.show();
		}
	}

	/**
	 * The key is appended as the last parameter of the encoded group URL. Returns false when no
	 * installed app handles the intent.
	 */
	public boolean joinQQGroup(String key) {
	    Intent intent = new Intent();
	    intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
	    try {
	        startActivity(intent);
	        return true;
	    } catch (Exception e) {
	        // 未安装手Q或安装的版本不支持
	        return false;
	    }
	}
	
	/**
	 * appSecrets is the text of a JSON array of key objects, and the first installed package
	 * supplies the key. With none installed, the user gets an install prompt and the share stops.
	 * A parse error is only logged and the share still goes ahead. The image is then downloaded,
	 * with the icon as fallback. Scene 1 saves it as jsshare.jpg and sends it to the timeline
	 * component; any other scene sends an image object with a 120-pixel-wide thumbnail.
	 */
	public void shareImageToWx(final int scene,final String title,final String imgUrl,final String desc,final String appSecrets){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray shareKeyArray = new JSONArray(appSecrets);
					boolean hasInstallShareApp = false;
					if (shareKeyArray !=null) {
						for (int i = 0; i < shareKeyArray.length(); i++) {
							JSONObject data =shareKeyArray.getJSONObject(i);
							if (Util.checkApkExist( MainActivity.this, data.getString("package"))) {
								ShareData.setApp_secret(data.getString("key"));
								saveShareAppid(data.getString("key"));
								hasInstallShareApp = true;
								break;
							}
						}
					}
					if (!hasInstallShareApp) {
						JSONObject data =shareKeyArray.getJSONObject(0);
						String msg = "分享任务需安装"+data.getString("name")+",安装后再次分享即可";
						jsShowInstallApp(msg, "立即免费安装", data.getString("url"));
						return;
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				MyAnsyHttp.doGet(imgUrl, null, new AsyncHttpResponseHandler() {

					@SuppressLint("NewApi") 
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] res) {
						Bitmap imgBm =res == null ? null : BitmapFactory.decodeByteArray(res, 0, res.length);
						if (imgBm == null) {
							imgBm =BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
						}
						Bitmap bmp = imgBm;
						if (scene == 1) {
							String file_name=cardPath+"/jsshare.jpg";
							SaveImage(bmp, file_name);
							
							Intent intent = new Intent();
							ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
							intent.setComponent(comp);
							intent.setAction(Intent.ACTION_SEND_MULTIPLE);
							intent.setType("image/*");
							intent.putExtra("Kdescription", desc);

							ArrayList<Uri> imageUris = new ArrayList<Uri>();
							//创建图片对象添加到集合中
							File img_file = new File(file_name);
							imageUris.add(Uri.fromFile(img_file));
							
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
							///然后直接调用系统分享
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(MainActivity.this, "请先安装微信！", Toast.LENGTH_LONG).show();
							}
						} else {
							WXImageObject imgObj = new WXImageObject(bmp);
							WXMediaMessage msg = new WXMediaMessage();
							
							msg.mediaObject = imgObj;
							msg.title = title;
							msg.description = desc;
							
							int imgW =bmp.getWidth();
							int imgH = bmp.getHeight();
							// The thumbnail keeps the aspect ratio at 120 pixels wide; for
							// example, 600×900 gives newH = 900*120/600 = 180.
							int newH = imgH*120/imgW;
							Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, newH, true);
							msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
							
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("img");
							req.message = msg;
							req.scene = scene;
							MyApplication.WXapi.sendReq(req);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] res,
							Throwable error) {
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
	 * Posts an ongoing notification with id 1000 whose tap relaunches this activity's own intent.
	 * cancelNotification removes the same id.
	 */
	@SuppressLint("NewApi")
	public void sendLocalNotify(){
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String appName= this.getResources().getString(R.string.app_name);
		PendingIntent contentIntent = PendingIntent.getActivity( this,0, this.getIntent(), 0);

		Notification notification = new Notification.Builder(this)
			.setContentTitle(appName)
			.setContentText("阅读文章拿奖赏,点我随时赚钱")
			.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.ic_launcher)
			.setWhen(0)
			.build();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(1000, notification);
	}

	private void cancelNotification(){
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1000);
	}

	private BaseUiListener mUIlistener = new BaseUiListener ();
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
		// Forwards every result to the Tencent SDK so that QQ share results reach mUIlistener.
		Tencent.onActivityResultData( requestCode , resultCode , data , mUIlistener );
	}

	/**
	 * Only logs the outcome of QQ shares; no state changes on cancel, success or error.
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
	 * Requires QQ to be installed and the article or invite data to be ready; if not, it starts a
	 * reload and returns. Qzone takes the image as a list of URLs, while a plain QQ share takes a
	 * single URL string.
	 */
	public void shareToQQ(boolean isQzone) {
		if (!Util.checkQQInstalled(this)) {
			showInstallQQDialog();
		} else {
			if (currentModal == MODAL_ARTICLE) {
				if (!hasArticleInfo) {
					Toast.makeText(this, "正在加载，请稍后再试！", Toast.LENGTH_SHORT).show();
					getShareInfo(ShareData.articleID);
					return;
				}
			} else if (currentModal == MODAL_INVITE){
				if (!hasInviteLink) {
					Toast.makeText(this, "正在加载中，请稍后再试！", Toast.LENGTH_SHORT).show();
					getInvationLink();
					return;
				}
			}
			Bundle bundle = new Bundle();
			if (currentModal == MODAL_ARTICLE) {
				bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
				bundle.putString(QQShare.SHARE_TO_QQ_TITLE, ShareData.title);
				bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, ShareData.link);
				bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, ShareData.desc);
			} else {
				bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
				bundle.putString(QQShare.SHARE_TO_QQ_TITLE, ShareData.invite_title);
				bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, ShareData.invite_link);
				bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, ShareData.invite_desc);
			}
			
			if (isQzone) {
				ArrayList<String> imgAry = new ArrayList<String>();
				if (currentModal == MODAL_INVITE) {
					imgAry.add(ShareData.invite_imgUrl);
				} else {
					imgAry.add(ShareData.imgUrl);
				}
				
				bundle.putStringArrayList(QQShare.SHARE_TO_QQ_IMAGE_URL, imgAry);
				MyApplication.tencent.shareToQzone(this, bundle, mUIlistener);
			} else {
				if (currentModal == MODAL_INVITE) {
					bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, ShareData.invite_imgUrl);
				} else {
					bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, ShareData.imgUrl);
				}
				
				MyApplication.tencent.shareToQQ(this, bundle, mUIlistener);
			}
		}
	}
	
	/**
	 * 地理位置
	 */
	
	private LocationManager locationManager;
	/**
	 * 纬度
	 */
	private double latitude = 0.0;
	/**
	 * 经度
	 */
	private double longitude = 0.0;

	/**
	 * Picks the best enabled provider for fine accuracy and reads its last known fix. It then asks
	 * for updates every 1000 ms or 50 m, but only when the provider name contains "gps" or
	 * "network". onDestroy removes these updates.
	 */
	private void getLocation() {
		// 获取位置管理服务
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// 查找到服务信息
		locationManager.getProviders(true); 
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH); // 高功耗

		String provider = locationManager.getBestProvider(criteria, true); // 获取最佳定位方式

		Location location = locationManager.getLastKnownLocation(provider); // 获取上次的位置
		// 有可能位置获取不到，增加个判空
		if (location != null) {
			latitude = location.getLatitude(); // 纬度
			longitude = location.getLongitude(); // 经度
			
			String str = "纬度为：" + location.getLatitude() + ",经度为：" + location.getLongitude();
			Log.d(TAG, "getLastKnownLocation:"+str);
		}

		if (!provider.contains("gps") && !provider.contains("network")) { // 判断设备是否支持
			// 只有上次的gps信息
			Log.d(TAG,"GPS未打开:");
		} else {
			Log.d(TAG, "GPS provider:" + provider);
			// 注册位置更新
			locationManager.requestLocationUpdates(provider, 1000, 50, locationListener);
		}
	}

	/**
	 * Keeps latitude and longitude at the newest fix; the status callbacks only log.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged:  arg0:"+provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled:  arg0:" +provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled:  arg0:" +provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude(); //纬度
			longitude = location.getLongitude(); //经度
			String str = "纬度为：" + location.getLatitude() + ",经度为：" + location.getLongitude(); 
			Log.d(TAG, "onLocationChanged:"+str);
		}
	};
	
	/**
	 * Called by page script with appSecrets as a JSON object. Scene 1 uses "timelineKeys" and any
	 * other scene uses "friendsKeys". If the object has no list for the scene, the share goes
	 * ahead without an app check. The image is downloaded and compressed into the thumbnail of a
	 * webpage message for that link.
	 */
	@JavascriptInterface 
	public void jsShareLinkToWx(final int scene,final String title,final String imgUrl,final String desc,final String link,final String appSecrets) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray shareKeyArray = null;
					JSONObject obj = new JSONObject(appSecrets);
					
					if (scene == 1) {
						if (obj.has("timelineKeys")) {
							shareKeyArray = obj.getJSONArray("timelineKeys");
						}
					} else {
						if (obj.has("friendsKeys")) {
							shareKeyArray = obj.getJSONArray("friendsKeys");
						}
					}
					
					boolean hasInstallShareApp = false;
					if (shareKeyArray !=null) {
						for (int i = 0; i < shareKeyArray.length(); i++) {
							JSONObject data =shareKeyArray.getJSONObject(i);
							if (Util.checkApkExist( MainActivity.this, data.getString("package"))) {
								ShareData.setApp_secret(data.getString("key"));
								saveShareAppid(data.getString("key"));
								hasInstallShareApp = true;
								break;
							}
						}
					}
					if (!hasInstallShareApp && shareKeyArray !=null) {//没有该场景的key时不需安装分享助手
						JSONObject data =shareKeyArray.getJSONObject(0);
						String msg = "分享任务需安装"+data.getString("name")+",安装后再次分享即可";
						jsShowInstallApp(msg, "立即免费安装", data.getString("url"));
						return;
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				MyAnsyHttp.doGet(imgUrl, null, new AsyncHttpResponseHandler() {

					@SuppressLint("NewApi") 
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] res) {
						Bitmap imgBm =res == null ? null : BitmapFactory.decodeByteArray(res, 0, res.length);
						if (imgBm == null) {
							imgBm =BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
						}
						Bitmap thumbImg =Util.compressBitmap(imgBm);
						
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = link;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = title;
						msg.description = desc;
						msg.setThumbImage(thumbImg);

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						req.scene = scene;
						MyApplication.WXapi.sendReq(req);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] res,
							Throwable error) {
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
	 * Scene 1 shares to Qzone with an image list; any other scene is a plain QQ share. There is no
	 * QQ install check and the call is not posted to the UI thread.
	 */
	@JavascriptInterface 
	public void jsShareLinkToQQ(int scene,String title,String imgUrl,String desc,String link) {
		Log.d(TAG, "jsShareLinkToQQ scene:"+scene+"  title:"+title+"   imgUrl:"+imgUrl+" desc:"+desc +"  link:"+link);
		Bundle bundle = new Bundle();
		bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		bundle.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, link);
		bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
		if (scene == 1) {
			ArrayList<String> imgAry = new ArrayList<String>();
			imgAry.add(imgUrl);
			bundle.putStringArrayList(QQShare.SHARE_TO_QQ_IMAGE_URL, imgAry);
			MyApplication.tencent.shareToQzone(this, bundle, mUIlistener);
		} else {
			bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl);
			MyApplication.tencent.shareToQQ(this, bundle, mUIlistener);
		}
	}
	
	/**
	 * Picks the share key the same way as jsShareLinkToWx. It then sends the downloaded image
	 * itself, with a thumbnail 120 pixels wide scaled to keep the image's aspect ratio.
	 */
	@JavascriptInterface 
	public void jsShareImageToWx(final int scene,final String title,final String imgUrl,final String desc,final String appSecrets){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray shareKeyArray = null;
					JSONObject obj = new JSONObject(appSecrets);
					
					if (scene == 1) {
						if (obj.has("timelineKeys")) {
							shareKeyArray = obj.getJSONArray("timelineKeys");
						}
					} else {
						if (obj.has("friendsKeys")) {
							shareKeyArray = obj.getJSONArray("friendsKeys");
						}
					}
					
					boolean hasInstallShareApp = false;
					if (shareKeyArray !=null) {
						for (int i = 0; i < shareKeyArray.length(); i++) {
							JSONObject data =shareKeyArray.getJSONObject(i);
							if (Util.checkApkExist( MainActivity.this, data.getString("package"))) {
								ShareData.setApp_secret(data.getString("key"));
								saveShareAppid(data.getString("key"));
								hasInstallShareApp = true;
								break;
							}
						}
					}
					if (!hasInstallShareApp && shareKeyArray !=null) {//没有该场景的key时不需安装分享助手
						JSONObject data =shareKeyArray.getJSONObject(0);
						String msg = "分享任务需安装"+data.getString("name")+",安装后再次分享即可";
						jsShowInstallApp(msg, "立即免费安装", data.getString("url"));
						return;
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				MyAnsyHttp.doGet(imgUrl, null, new AsyncHttpResponseHandler() {

					@SuppressLint("NewApi") 
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] res) {
						Bitmap imgBm =res == null ? null : BitmapFactory.decodeByteArray(res, 0, res.length);
						if (imgBm == null) {
							imgBm =BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
						}
						Bitmap bmp = imgBm;
						WXImageObject imgObj = new WXImageObject(bmp);
						WXMediaMessage msg = new WXMediaMessage();
						
						msg.mediaObject = imgObj;
						msg.title = title;
						msg.description = desc;
						
						int imgW =bmp.getWidth();
						int imgH = bmp.getHeight();
						int newH = imgH*120/imgW;
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, newH, true);
						msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
						
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("img");
						req.message = msg;
						req.scene = scene;
						MyApplication.WXapi.sendReq(req);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] res,
							Throwable error) {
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
	 * Prefixes the millisecond time with the type; for example, "img" at millis 1234 gives
	 * "img1234", and a null type gives just "1234".
	 */
	private String buildTransaction(final String type) {  
	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis(); 
	} 
	
	/**
	 * Checks that QQ is installed, downloads the image with the icon as fallback, saves it as a
	 * local file and shares that file to QQ as an image.
	 */
	@JavascriptInterface 
	public void jsShareImageToQQ(final String imgUrl){
    	Log.d(TAG, "jsShareImageToQQ imgUrl:"+imgUrl);
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!Util.checkQQInstalled(MainActivity.this)) {
					showInstallQQDialog();
				} else {
					MyAnsyHttp.doGet(imgUrl, null, new AsyncHttpResponseHandler() {

						@SuppressLint("NewApi") 
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] res) {
							Bitmap imgBm =res == null ? null : BitmapFactory.decodeByteArray(res, 0, res.length);
							if (imgBm == null) {
								imgBm =BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
							}
							SaveImage(imgBm, jsPath+"jsimg.jpg");
							Bundle params = new Bundle();  
							params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);  
							params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, jsPath+"jsimg.jpg");
							MyApplication.tencent.shareToQQ(MainActivity.this, params, new BaseUiListener ());
							
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] res,
								Throwable error) {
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
	 * Lets the page supply the share data and key. The thumbnail download that follows unlocks
	 * article sharing when it finishes, and the share panel opens at once.
	 */
	@JavascriptInterface 
	public void actionShowShare(final String title,final String imgUrl,final String desc,final String link,final String appSecret){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareData.setTitle(title);
				ShareData.setImgUrl(imgUrl);
				ShareData.setDesc(desc);
				ShareData.setLink(link);
				
				ShareData.setApp_secret(appSecret);
				saveShareAppid(ShareData.getApp_secret());
				
				getImageResult(ShareData.getImgUrl(), false);
				showShareView();
			}
		});
	}

	/**
	 * The bridge returns 1 or 0 instead of a boolean.
	 */
	@JavascriptInterface 
	public int jsIsWifiProxy(){
		return Util.isWifiProxy(this)?1:0;
	}
	
	/**
	 * Returns an empty string when the version lookup throws.
	 */
	@JavascriptInterface 
	public String jsGetAppVersion(){
		String strVer ="";
		try {
			strVer =Util.getVersionName(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strVer;
	}
	
	@JavascriptInterface 
	public String jsGetInstallApps(){
		String str ="";
		try {
			str =Util.getIstallApps(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Also called from native share code on the UI thread. The button opens sUrl through
	 * ACTION_VIEW.
	 */
	@JavascriptInterface 
	public void jsShowInstallApp(String msg,
								String positiveButtonTitle,
								final String sUrl){
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("提示");
		builer.setMessage(msg);
		builer.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, " jsShowInstallApp");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(sUrl);
				intent.setData(content_url);
				startActivity(intent);
			}
		});
		
		AlertDialog dialog = builer.create();
		dialog.show();
	}
	
	@JavascriptInterface 
	public void jsOpenBrowser(final String sUrl){
		Log.i(TAG, " jsOpenBrowser");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(sUrl);
		intent.setData(content_url);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void jsWxLogin(){
		Log.i(TAG, " jsWxLogin");
		// Stored in the static field so that Login and the failure callbacks can close it. The
		// stored share key is cleared before authorization starts.
		progressDialog = ProgressDialog.show(this, "", "正在启动微信...");
		progressDialog.setCancelable(true);
		dbHelper.clearRecord();
		login = new Login(this, progressDialog);
		login.sendAuth();
	}
	
	@JavascriptInterface
	public String jsGetClipboardText(){
		return Util.getClipboardText(this);
	}
	
	@JavascriptInterface
	public void jsPlayGoldSound(){
		SoundUtils.playSound(R.raw.gold);
	}
	
	/**
	 * Builds the same extras that onCreate's article branch reads, a "map" holding "id" plus
	 * showType "article/detail", and opens a new instance for that article.
	 */
	@JavascriptInterface
	public void jsOpenArticle(final String articleId){
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("id",""+articleId);
		String detail_url = MyApplication.getArticlUrlById(""+articleId);
		map.put("detail_url", detail_url);
		Intent it = new Intent(thisActivity, MainActivity.class);
		SerializableMap myMap=new SerializableMap();
		myMap.setMap(map);
		Bundle bundle=new Bundle();
		bundle.putSerializable("map", myMap);
		it.putExtras(bundle);
		it.putExtra("showType", "article/detail");
		startActivity(it);
	}
	
	@JavascriptInterface
	public void jsJoinQQGroup(final String key){
		// The boolean result is dropped, so the page is not told when no app handles the group
		// link.
		joinQQGroup(key);
	}
	
	@JavascriptInterface
	public void jsCloseActivity(){
		finish();
	}
	
	@JavascriptInterface
	public void jsSetClipboard(final String info){
		// Uses the latest instance as the Context, not necessarily the one the page runs in.
		Util.setClipboardText(thisActivity,info);
	}
	
	@JavascriptInterface
	public String jsCheckPushEnable(){
		// Returns MyApplication.pushEnable unchanged as the page's push setting.
		return MyApplication.pushEnable;
	}
}
