package com.beltania.rednews.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.beltania.kuaibao.db.DBOpenHelper;
import com.beltania.rednews.MainActivity;
import com.beltania.rednews.MyCardActivity;
import com.beltania.rednews.NavActivity;
import com.beltania.rednews.WelComeActivity;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.Login;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.SerializableMap;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.SoundUtils;
import com.beltania.rednews.util.Util;
import com.beltania.rednews.views.NavigationView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebFr extends Fragment {
	public final String TAG = getClass().getSimpleName();
	View mView;
	public String mUrl, api;
	public WebView mWebView;
	private RefreshLayout pullRrefresh;
	private ImageView ivLoading;
	private Context mContext;
	private TextView nav_title;
	private Button navbtn_left;
	private ImageButton navbtn_rihgt;
	private NavigationView navigationView;
	public static ProgressDialog progressDialog;
	private Handler mHandler = new Handler();
	private String ShareImageUrl = "";
	private final int MODAL_ARTICLE = 0, MODAL_INVITE = 1;
	private int currentModal;
	private String shareInfoErorMsg;
	private boolean hasArticleInfo, hasInviteCircleInfo, hasInviteWxInfo,
			hasInviteLink;
	private BaseUiListener mUIlistener;
	public static String tmpPath, jsPath, imgPath, cardPath;
	private JSONArray timelineKeys, friendsKeys;
	private long lastGetInviteLinkTime = 0;
	private long lastGetInviteImageTime = 0;
	private ImageButton btn_share_wx, btn_share_circle;
	private DBOpenHelper dbHelper;
	private Handler handler;
	private Runnable LOAD_DATA;
	private int shareTimeLineType;
	private long last_getInvationImageTime;
	private long lastDownloadCardTime;
	private boolean myCardShowing;
	private long downloadCardImagesTime;

	public WebFr() {
		dbHelper = new DBOpenHelper(getActivity());
		handler = new Handler();
		LOAD_DATA = new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(mUrl);
			}
		};
		shareTimeLineType = 1;
		last_getInvationImageTime = 0;
		lastDownloadCardTime = 0;
		this.myCardShowing = false;
		this.downloadCardImagesTime = 0;
		mUIlistener = new BaseUiListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.activity_main, container,
					false);
			dbHelper = new DBOpenHelper(getActivity());
			mContext = getActivity();
			createViews(mView);
			mWebView.loadUrl(mUrl);
		}
		return mView;
	}

	@SuppressLint("NewApi")
	public void createViews(View view) {

		mWebView = (WebView) view.findViewById(R.id.main_webview);
		initWebView();

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				Log.d(TAG, "onProgressChanged:" + newProgress);
			}
		});

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mWebView.getSettings().setMixedContentMode(
						WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		final RelativeLayout navLayout = (RelativeLayout) view
				.findViewById(R.id.main_nav_layout);
		nav_title = (TextView) view.findViewById(R.id.main_tv_nav_title);
		navbtn_left = (Button) view.findViewById(R.id.main_navbtn_back);
		navbtn_rihgt = (ImageButton) view.findViewById(R.id.main_navbtn_right);
		navLayout.setVisibility(View.GONE);

		navbtn_rihgt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideShareView();
			}
		});

		tmpPath = Environment.getExternalStorageDirectory().getPath()
				+ "/kuaibao";
		imgPath = Environment.getExternalStorageDirectory().getPath()
				+ "/kuaibao/tmp";
		cardPath = MainActivity.cardPath = Environment.getExternalStorageDirectory().getPath()
				+ "/kuaibao/card";

		jsPath = tmpPath + "/js";
		Log.d(MainActivity.class.getName(), tmpPath);

		java.io.File file = new java.io.File(tmpPath);
		if (!file.exists()) {
			file.mkdir();
			file = new java.io.File(tmpPath);
			if (file.exists()) {
				Log.d(TAG, "create tmp dir ok!");
			}
		}
		file = new java.io.File(imgPath);
		if (!file.exists()) {
			file.mkdir();
			file = new java.io.File(imgPath);
			if (file.exists()) {
				Log.d(TAG, "create img dir ok!");
			}
		}
		file = new java.io.File(cardPath);
		if (!file.exists()) {
			file.mkdir();
			file = new java.io.File(cardPath);
			if (file.exists()) {
				Log.d(TAG, "create card dir ok!");
			}
		}

		navbtn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					hideShareView();
					mWebView.goBack();
				}
			}
		});

		btn_share_wx = (ImageButton) view.findViewById(R.id.share_btn_weixin);
		btn_share_circle = (ImageButton) view
				.findViewById(R.id.share_btn_weixin_circle);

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

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				setWebViewCookie();
				System.out.println(url);
				hideShareView();
				Uri uri = Uri.parse(url);
				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				} else if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
						&& !Uri.parse(Constants.BASE_URL).getHost().equals(uri.getHost())
						&& !TextUtils.equals(Uri.parse(MyApplication.indexUrl).getHost(), uri.getHost())) {
					// 本站(接口及登录页的域名)以外的网页交给系统浏览器, 不在带 androidInvoker 的 WebView 里打开
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else {
					view.loadUrl(url);
				}

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(final WebView view,
					final SslErrorHandler handler, SslError err) {
				// refuse pages whose SSL certificate is invalid
				handler.cancel();

			}
		});
	}

	public void resumeWebView() {
		mWebView.resumeTimers();
	}

	public void reloadData() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), "当前网络异常请检查网络设置", Toast.LENGTH_LONG)
					.show();
		} else {
			mWebView.resumeTimers();
			if (api != null && api.length() > 0) {
				mUrl = MyApplication.getFunctionSignUrl(api);
				webviewLoadUrl(mUrl);
			} else
				mWebView.loadUrl(mWebView.getUrl());
		}
	}

	// this is for webview cache setting
	private static final String APP_CACAHE_DIRNAME = "/webcache";

	private void initWebView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(
				android.webkit.WebSettings.RenderPriority.HIGH);
		mWebView.addJavascriptInterface(this, "androidInvoker");

		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		mWebView.getSettings().setDomStorageEnabled(true);

		mWebView.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getActivity().getFilesDir().getAbsolutePath()
				+ APP_CACAHE_DIRNAME;
		Log.i(TAG, "cacheDirPath=" + cacheDirPath);
		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		mWebView.getSettings().setAppCacheEnabled(true);

	}

	private void setWebViewCookie() {

		try {
			Cookie sessionCookie = MyApplication.cookie;

			CookieSyncManager.createInstance(getActivity());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			String cookieString = getActivity()
					.getSharedPreferences("shared_file", Context.MODE_PRIVATE)
					.getString("cookie", "");
			if (sessionCookie != null) {
				cookieManager.setCookie(sessionCookie.getDomain(),
						cookieString);
				CookieSyncManager.getInstance().sync();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showLogin() {

		Intent intent = new Intent(getActivity(), WelComeActivity.class);
		startActivity(intent);
	}

	public void webviewLoadUrl(String Url) {
		mWebView.loadUrl(mUrl);
	}

	private void saveShareAppid(String appid) {
		if (appid != null && appid.length() > 1) {
			dbHelper.clearRecord();
			dbHelper.addRecord(appid);
		}
	}

	private String getArticleID(String url) {
		// url like article/detail/12123_dssfsdfdsaf
		int sPos = url.indexOf("detail/") + 7;
		int ePos = url.lastIndexOf("?");
		if (ePos == -1) {
			ePos = url.length();
		}
		String id = url.substring(sPos, ePos);
		return id;
	}

	// 用于微信和微信朋友圈分享
	private void getShareInfo(final String articleId) {

		hasArticleInfo = false;
		ShareData.articleID = articleId;

		RequestParams params = new RequestParams();
		Long tsLong = System.currentTimeMillis() / 1000;

		params.put("account", "YOUR_ACCOUNT_ID");
		params.put("articleid", articleId);
		params.put("channel", "app");
		if (MyApplication.openId.length() > 0) {
			params.put("openid", MyApplication.openId);
		}
		params.put("timestamp", tsLong);

		String keyStr = "account=YOUR_ACCOUNT_ID&articleid=" + articleId
				+ "&channel=app";
		if (MyApplication.openId.length() > 0)
			keyStr += "&openid=" + MyApplication.openId;

		keyStr += "&timestamp=" + tsLong + "&key=YOUR_SIGN_KEY";
		String signStr = MD5.sign(keyStr);
		params.put("sign", signStr);

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String strResult = new String(responseBody);
				strResult = StringEscapeUtils.unescapeJava(strResult);

				try {
					JSONObject obj = new JSONObject(strResult);

					if (obj.getInt("status") == 0) {
						JSONObject data = obj.getJSONObject("data");

						String slink = data.getString("link");
						String sImgurl = data.getString("imgUrl");
						if (ShareData.articleID == null
								|| ShareData.title == null
								|| ShareData.link == null
								|| ShareData.imgUrl == null
								|| ShareData.desc == null
								|| !articleId.equals(ShareData.articleID)
								|| !ShareData.title.equals(data
										.getString("title"))
								|| !ShareData.link.equals(slink)
								|| !ShareData.imgUrl.equals(sImgurl)
								|| !ShareData.desc.equals(data
										.getString("desc"))
								|| ShareData.shareThumbImg == null) {

							ShareData.setTitle(data.getString("title"));

							ShareData.setImgUrl(data.getString("imgUrl"));

							ShareData.setDesc(data.getString("desc"));
							ShareData.setLink(data.getString("link"));
							if (data.has("linkT"))
								ShareData.setLinkT(data.getString("linkT"));
							else
								ShareData.setLinkT(null);

							ShareData.setApp_secret(data.getString("appSecret"));
							saveShareAppid(ShareData.getApp_secret());
							getImageResult(ShareData.getImgUrl(), false);
							ShareImageUrl = ShareData.getImgUrl();
							shareInfoErorMsg = null;

							timelineKeys = friendsKeys = null;
							if (data.has("shareType"))
								shareTimeLineType = data.getInt("shareType");

							// 添加有关拉起其他应用所需的key start
							if (data.has("appSecrets")) {
								JSONObject appSecrets = data
										.getJSONObject("appSecrets");

								timelineKeys = appSecrets
										.getJSONArray("timelineKeys");
								if (appSecrets.has("friendsKeys")) {
									friendsKeys = appSecrets
											.getJSONArray("friendsKeys");

									JSONObject o = friendsKeys
											.getJSONObject(0);
									Log.d(TAG, o.getString("name"));
								}
							}
							// 添加有关拉起其他应用所需的key end

						} else {
							hasArticleInfo = true;
						}
					} else {
						if (obj.getString("msg") != null)
							shareInfoErorMsg = obj.getString("msg");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				System.out.println("onFailure");
				if (responseBody != null) {
					String strResult = new String(responseBody);
					if (strResult != null)
						Util.showMessageDialog(getActivity(), strResult);
				}
			}
		};
		MyAnsyHttp.post("app/news/get", params, handler);
	}

	private void hideShareView() {
		LinearLayout shareLayout = (LinearLayout) mView
				.findViewById(R.id.main_share_layout);
		shareLayout.setVisibility(View.GONE);
	}

	private void showShareView() {
		if (!mWebView.getUrl().contains("mission/appLogin")) {

			TextView tvShareTitle = (TextView) mView
					.findViewById(R.id.share_view_title);
			tvShareTitle
					.setText(currentModal == MODAL_INVITE ? ""
							: "分享当前文章被好友阅读后可获得收益");

			LinearLayout shareLayout = (LinearLayout) mView
					.findViewById(R.id.main_share_layout);

			RelativeLayout qqLayout = (RelativeLayout) mView
					.findViewById(R.id.share_view_layout_QQ);
			RelativeLayout qzoneLayout = (RelativeLayout) mView
					.findViewById(R.id.share_view_layout_QZone);

			if (currentModal == MODAL_ARTICLE) {
				qqLayout.setVisibility(View.GONE);
				qzoneLayout.setVisibility(View.GONE);
			} else {
				qqLayout.setVisibility(View.VISIBLE);
				qzoneLayout.setVisibility(View.VISIBLE);
			}
			shareLayout.setVisibility(View.VISIBLE);
		}
	}

	protected void showInstallQQDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(mContext);
		builer.setTitle("提示");
		builer.setMessage("分享任务需安装手机QQ");
		builer.setPositiveButton("点此前往安装",
				new DialogInterface.OnClickListener() {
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

	private void startShareAction(int shareType) {
		boolean bInstallApp = false;

		if (currentModal == MODAL_ARTICLE) {
			if (shareInfoErorMsg != null && shareInfoErorMsg.length() > 0) {
				Toast.makeText(mContext, shareInfoErorMsg, Toast.LENGTH_SHORT)
						.show();
				return;
			} else if (!hasArticleInfo) {
				Toast.makeText(mContext, "正在加载，请稍后再试！", Toast.LENGTH_SHORT)
						.show();
				getShareInfo(ShareData.articleID);
				return;
			}
		} else if (currentModal == MODAL_INVITE) {
			if (shareType == 0) {
				if (!hasInviteWxInfo) {
					Toast.makeText(mContext, "正在加载中，请稍后再试！",
							Toast.LENGTH_SHORT).show();
					getInvationLink();
					return;
				}
			} else {
				SharedPreferences SP = mContext.getSharedPreferences(
						"shared_file", Context.MODE_PRIVATE);
				if (ShareData.timeline_title == null)
					ShareData.timeline_title = SP.getString("timeline_title",
							"");
				File[] files = new File(imgPath).listFiles();
				if (files == null || files.length == 0
						|| ShareData.timeline_title.length() == 0) {
					Toast.makeText(mContext, "正在加载图片，请稍后再试！",
							Toast.LENGTH_SHORT).show();
					getInvationImages();
					return;
				}
			}
		}
		ShareData.shareChannel = shareType;
		// 分享有关的报表
		String flagType = "news_get";
		if (currentModal == MODAL_INVITE) {
			if (shareType == 0) {
				flagType = "invate_link";
			} else
				flagType = "invate_imgs";

			ShareData.articleID = "0";
		}
		ShareData.shareReport(getActivity().getApplicationContext(), flagType);// 统计分享情况
		if (currentModal == MODAL_INVITE && shareType == 1) {// 处理多图片分享
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareToTimeLineUI");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/*");
			intent.putExtra("Kdescription", ShareData.timeline_title);

			ArrayList<Uri> imageUris = new ArrayList<Uri>();

			File[] files = new File(imgPath).listFiles();
			for (File f : files) {
				imageUris.add(Uri.fromFile(f));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, "请先安装微信！", Toast.LENGTH_LONG)
						.show();
			}

		} else {

			if (friendsKeys != null && timelineKeys != null) {
				try {
					if (shareType == 0) {
						if (friendsKeys != null) {
							for (int i = 0; i < friendsKeys.length(); i++) {
								JSONObject data = friendsKeys.getJSONObject(i);
								if (Util.checkApkExist(mContext,
										data.getString("package"))) {
									ShareData.setApp_secret(data
											.getString("key"));
									saveShareAppid(data.getString("key"));
									bInstallApp = true;
									break;
								}
							}

						}
						if (!bInstallApp) {
							JSONObject data = friendsKeys.getJSONObject(0);
							String msg = "分享任务需安装" + data.getString("name")
									+ ",安装后再次分享即可";
							jsShowInstallApp(msg, "立即免费安装",
									data.getString("url"));

							return;
						}
					} else {

						if (timelineKeys != null) {
							for (int i = 0; i < timelineKeys.length(); i++) {
								JSONObject data = timelineKeys.getJSONObject(i);
								if (Util.checkApkExist(mContext,
										data.getString("package"))) {
									ShareData.setApp_secret(data
											.getString("key"));
									saveShareAppid(data.getString("key"));
									bInstallApp = true;
									break;
								}
							}
						}

						if (!bInstallApp) {
							JSONObject data = timelineKeys.getJSONObject(0);
							String msg = "分享任务需安装" + data.getString("name")
									+ ",安装后再次分享即可";
							jsShowInstallApp(msg, "立即免费安装",
									data.getString("url"));
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {

				if (!Util.checkQQInstalled(mContext)) {
					showInstallQQDialog();
					return;
				}
			}

			if (currentModal == MODAL_INVITE) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = ShareData.invite_link;
				WXMediaMessage msg = new WXMediaMessage(webpage);

				msg.title = ShareData.invite_title;
				msg.description = ShareData.invite_desc;

				msg.setThumbImage(ShareData.invite_shareThumbImg);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = shareType == 0 ? SendMessageToWX.Req.WXSceneSession
						: SendMessageToWX.Req.WXSceneTimeline;
				MyApplication.WXapi.sendReq(req);

			} else {
				if (shareType == 0) {
					WXWebpageObject webpage = new WXWebpageObject();
					String linkT = ShareData.getLinkT();
					if (linkT != null && linkT.length() > 0) {
						webpage.webpageUrl = linkT;
					} else {
						webpage.webpageUrl = ShareData.getLink();
					}

					WXMediaMessage msg = new WXMediaMessage(webpage);

					msg.title = ShareData.getTitle();
					msg.description = ShareData.getDesc();

					msg.setThumbImage(ShareData.shareThumbImg);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = String
							.valueOf(System.currentTimeMillis());
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneSession;
					MyApplication.WXapi.sendReq(req);
				} else {
					if (shareTimeLineType == 2) {
						String desp = ShareData.getDesc() + "\n"
								+ ShareData.getLink();
						jsShareImageToWx(1, desp, ShareData.getImgUrl(), desp,
								ShareData.getApp_secret());
					} else {
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = ShareData.getLink();
						WXMediaMessage msg = new WXMediaMessage(webpage);

						msg.title = ShareData.getTitle();
						msg.description = ShareData.getDesc();
						msg.setThumbImage(ShareData.shareThumbImg);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System
								.currentTimeMillis());
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						MyApplication.WXapi.sendReq(req);
					}
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void getImageResult(String url, final boolean isInvite) {
		System.out.println("getImageResult:" + url);

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@SuppressLint("NewApi")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (responseBody == null) {
					Log.d(MainActivity.class.getName(), "get null image");
					if (currentModal == MODAL_ARTICLE) {
						ShareData.shareThumbImg = BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_launcher);
						hasArticleInfo = true;
					}
				} else {
					Bitmap imgBm = BitmapFactory.decodeByteArray(responseBody,
							0, responseBody.length);
					if (imgBm == null) {// 不是图片时用默认图
						imgBm = BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_launcher);
					}
					System.out.println("bitmap W:" + imgBm.getWidth() + " H:"
							+ imgBm.getHeight() + " size:"
							+ imgBm.getByteCount());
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
						hasArticleInfo = true;
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ShareData.shareThumbImg = BitmapFactory.decodeResource(
						getResources(), R.drawable.ic_launcher);
				if (currentModal == MODAL_ARTICLE)
					hasArticleInfo = true;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public Header[] getRequestHeaders() {
				return null;
			}
		};

		MyAnsyHttp.doGet(url, null, handler);

	}

	@SuppressWarnings("deprecation")
	private void getInvationLink() {

		hasInviteWxInfo = hasInviteLink = false;
		ShareData.invite_shareThumbImg = BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher);

		RequestParams params = new RequestParams();
		Long tsLong = System.currentTimeMillis() / 1000;

		params.put("account", "YOUR_ACCOUNT_ID");
		params.put("channel", "app");
		params.put("openid", MyApplication.openId);
		params.put("timestamp", tsLong);

		String keyStr = "account=YOUR_ACCOUNT_ID&channel=app&openid="
				+ MyApplication.openId + "&timestamp=" + tsLong
				+ "&key=YOUR_SIGN_KEY";
		String signStr = MD5.sign(keyStr);
		params.put("sign", signStr);

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String strResult = new String(responseBody);
				try {
					JSONObject obj = new JSONObject(strResult);

					if (obj.getInt("status") == 0) {
						hasInviteWxInfo = hasInviteLink = true;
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
						Util.showMessageDialog(getActivity(),
								obj.getString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				System.out.println("onFailure");
				if (responseBody != null) {
					String strResult = new String(responseBody);
					if (strResult != null)
						Util.showMessageDialog(mContext, strResult);
				}

			}

		};
		MyAnsyHttp.post("app/invate/link", params, handler);
	}

	// 取分享图片，60秒内不重复请求
	private void getInvationImages() {

		long tmpTime = System.currentTimeMillis();
		if (((tmpTime - last_getInvationImageTime) / 1000.0 < 60)) {
			Log.i(TAG, "ignore  getInvationImages!");
			return;
		}

		Log.i(TAG, "getInvationImages!");

		last_getInvationImageTime = tmpTime;

		RequestParams params = new RequestParams();
		Long tsLong = System.currentTimeMillis() / 1000;

		params.put("account", "YOUR_ACCOUNT_ID");
		params.put("channel", "app");
		params.put("openid", MyApplication.openId);
		params.put("timestamp", tsLong);

		String keyStr = "account=YOUR_ACCOUNT_ID&channel=app&openid="
				+ MyApplication.openId + "&timestamp=" + tsLong
				+ "&key=YOUR_SIGN_KEY";
		String signStr = MD5.sign(keyStr);
		params.put("sign", signStr);

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				String strResult = new String(responseBody);
				strResult = StringEscapeUtils.unescapeJava(strResult);
				strResult = StringEscapeUtils.unescapeJava(strResult);
				System.out.println(strResult);
				try {
					JSONObject obj = new JSONObject(strResult);

					if (obj.getInt("status") == 0) {
						Log.d(TAG, "hasInviteWxInfo");
						JSONObject data = obj.getJSONObject("data");

						ShareData.timeline_title = data.getString("title");

						JSONArray jsonArray = data.getJSONArray("imgs");

						ShareData.images = new ArrayList<String>();
						for (int i = 0; i < jsonArray.length(); i++) {
							String tmp = jsonArray.get(i).toString();
							ShareData.images.add(tmp);
						}
						SharedPreferences SP = mContext.getSharedPreferences(
								"shared_file", Context.MODE_PRIVATE);
						lastGetInviteImageTime = SP.getLong("inviteImgTime", 0);
						long curr_sec = System.currentTimeMillis() / 1000;
						File[] files = new File(imgPath).listFiles();
						if (files == null
								|| ShareData.images == null
								|| files.length != ShareData.images.size()
								|| curr_sec - lastGetInviteImageTime >= 60 * 60 * 2) {
							Log.i(TAG, "download InvationImages!");
							SharedPreferences.Editor editor = SP.edit();
							editor.putLong("inviteImgTime", curr_sec);
							editor.putString("timeline_title",
									ShareData.timeline_title);
							editor.commit();
							downloadImages(mContext);
						} else {
							Log.i(TAG, "ignore  download InvationImages!");
						}

					} else {
						Util.showMessageDialog(getActivity(),
								obj.getString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				System.out.println("onFailure");
				if (responseBody != null) {
					String strResult = new String(responseBody);
					if (strResult != null)
						Util.showMessageDialog(getActivity(), strResult);
				}

			}

		};
		MyAnsyHttp.post("app/invate/imgs", params, handler);
	}

	// 取邀请单页图片
	public void getMyCardImages(final Context context) {
		Log.d(TAG, "getMyCardImages");
		this.myCardShowing = false;

		File file = new File(cardPath + "/card.jpg");
		long currSec = System.currentTimeMillis() / 1000;
		if (file.exists() && (currSec - lastDownloadCardTime) < 1800) {// 30分钟后才更新一次
			Log.d(TAG, "in 30 min, show direct!");
			ShareData.cardImg = Util
					.readBitmapFromFile(cardPath + "/card.jpg");
			Log.d(TAG + " getMyCardImages",
					"start MyCardActivity");
			Intent it = new Intent(getActivity(), MyCardActivity.class);
			startActivity(it);
			this.myCardShowing = true;
		} else {

			if (!this.myCardShowing) {
				progressDialog = ProgressDialog.show(getActivity(), "",
						"正在生成中...");
				progressDialog.setCancelable(true);
			}
			Log.d(TAG, "app/invate/card");
			RequestParams params = new RequestParams();

			Long tsLong = System.currentTimeMillis() / 1000;
			lastDownloadCardTime = tsLong;
			params.put("account", "YOUR_ACCOUNT_ID");
			params.put("os", "AOS");
			params.put("openid", MyApplication.openId);
			params.put("timestamp", tsLong);

			String keyStr = "account=YOUR_ACCOUNT_ID&openid="
					+ MyApplication.openId + "&os=AOS&timestamp=" + tsLong
					+ "&key=YOUR_SIGN_KEY";

			String signStr = MD5.sign(keyStr);
			params.put("sign", signStr);

			AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {

					String strResult = new String(responseBody);
					strResult = StringEscapeUtils.unescapeJava(strResult);
					strResult = StringEscapeUtils.unescapeJava(strResult);
					System.out.println(strResult);
					try {
						JSONObject obj = new JSONObject(strResult);

						if (obj.getInt("status") == 0) {
							JSONObject data = obj.getJSONObject("data");

							ShareData.qrCodeImg = data.getString("qrCodeImg");
							ShareData.qrBgImg = data.getString("bgImg");

							ShareData.setApp_secret(data.getString("appSecret"));
							saveShareAppid(ShareData.getApp_secret());
							downloadCardImages(context);

						} else {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Util.showMessageDialog(context, obj.getString("msg"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					System.out.println("onFailure");
					if (responseBody != null) {
						String strResult = new String(responseBody);
						if (strResult != null)
							Util.showMessageDialog(context, strResult);
					}
				}

			};
			MyAnsyHttp.post("app/invate/card", params, handler);
		}
	}

	// 取邀请单页图片
	public void downloadCardImages(final Context context) {
		if (System.currentTimeMillis() - this.downloadCardImagesTime < 1000)// 大于1秒
			return;
		this.downloadCardImagesTime = System.currentTimeMillis();
		Log.d(TAG, "downloadCardImages");

		File file = new File(cardPath);
		if (!file.exists()) {
			file.mkdir();
		}
		// 这里下载的是两张图片
		getCardImageResult(ShareData.qrBgImg, "qrBgImg.jpg");
		getCardImageResult(ShareData.qrCodeImg, "qrCodeImg.jpg");

	}

	@SuppressWarnings("deprecation")
	public void getCardImageResult(String url, final String saveFilename) {
		System.out.println("getImageResult:" + url);

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@SuppressLint("NewApi")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (responseBody == null) {
					Log.d(MainActivity.class.getName(), "get null image");
				} else {
					Bitmap imgBm = BitmapFactory.decodeByteArray(responseBody,
							0, responseBody.length);

					SaveImage(imgBm, cardPath + "/" + saveFilename);

					Log.d(TAG, "card image saved!");
					File file = new File(cardPath);
					File[] files = file.listFiles();

					if (files != null && files.length >= 2) {
						Log.d(TAG, "file count =" + files.length);

						Bitmap bmpBg = BitmapFactory.decodeFile(cardPath
								+ "/qrBgImg.jpg");
						Bitmap bmpQr = BitmapFactory.decodeFile(cardPath
								+ "/qrCodeImg.jpg");

						ShareData.cardImg = Util.createBitmap(bmpBg, bmpQr);
						SaveImage(ShareData.cardImg, cardPath + "/card.jpg");
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						if (!myCardShowing) {
							myCardShowing = true;
							Log.d(TAG
									+ " imgHandler", "start MyCardActivity");
							Intent it = new Intent(getActivity(),
									MyCardActivity.class);
							startActivity(it);
						}
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}

			@Override
			public Header[] getRequestHeaders() {
				return null;
			}
		};

		MyAnsyHttp.doGet(url, null, handler);

	}

	public void downloadImages(Context context) {
		Log.i(TAG, "downloadImages....");
		File file = new File(imgPath);

		deleteAllFiles(file);
		for (int i = 0; i < ShareData.images.size(); i++) {
			new DownloadImgTask(imgPath).execute(ShareData.images.get(i), i
					+ System.currentTimeMillis() + ".jpg");
		}

	}

	private class DownloadImgTask extends AsyncTask<String, Integer, Void> {

		private String saveDir;

		public DownloadImgTask(String dir) {
			this.saveDir = dir;
		}

		@Override
		protected Void doInBackground(String... params) {
			String imgurl = params[0];
			String filename = params[1];
			Bitmap bitmap = GetImageInputStream(imgurl);
			if (bitmap != null)
				SaveImage(bitmap, saveDir + "/" + filename);
			else {
				AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

					@SuppressLint("NewApi")
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (responseBody == null) {
							Log.d(MainActivity.class.getName(),
									"doget card null image");
						} else {
							Log.d(MainActivity.class.getName(),
									"doget card image");
							Bitmap imgBm = BitmapFactory.decodeByteArray(
									responseBody, 0, responseBody.length);
							SaveImage(imgBm, saveDir + "/" + filename);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}

					@Override
					public Header[] getRequestHeaders() {
						return null;
					}
				};

				MyAnsyHttp.doGet(imgurl, null, handler);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Message message = new Message();
			if (saveDir.equals(imgPath)) {
				message.what = 100;
			} else if (saveDir.equals(cardPath)) {
				message.what = 200;
			}
			imgHandler.sendMessage(message);
		}

	}

	Handler imgHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				Log.d(TAG, "share image saved!");
				File file = new File(imgPath);
				File[] files = file.listFiles();
				Log.i(TAG, "file count:" + (files == null ? 0 : files.length)
						+ "  need:" + ShareData.images.size());
				if ((files != null) && (files.length >= ShareData.images.size())) {
					Log.d(TAG, "hasInviteCircleInfo = true");
				}
			} else if (msg.what == 200) {
				Log.d(TAG, "card image saved!");
				File file = new File(cardPath);
				File[] files = file.listFiles();
				if (files != null && files.length >= 2) {
					Log.d(TAG, "file count =" + files.length);

					Bitmap bmpBg = BitmapFactory.decodeFile(cardPath
							+ "/qrBgImg.jpg");
					Bitmap bmpQr = BitmapFactory.decodeFile(cardPath
							+ "/qrCodeImg.jpg");

					ShareData.cardImg = Util.createBitmap(bmpBg, bmpQr);
					SaveImage(ShareData.cardImg, cardPath + "/card.jpg");
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					if (!myCardShowing) {
						myCardShowing = true;
						Log.d(TAG + " imgHandler", "start MyCardActivity");
						Intent it = new Intent(getActivity(),
								MyCardActivity.class);
						startActivity(it);
					}
				}
			}
		}
	};

	// 根据网络地址获得图片Bitmap
	public Bitmap GetImageInputStream(String imageurl) {
		URL url;
		Bitmap bitmap = null;
		try {
			url = new URL(imageurl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(6000); // 设置超时
			connection.setDoInput(true);
			connection.setUseCaches(false);// 不使用缓存
			InputStream inputStream = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			Log.d(TAG, "GetImageInputStream return null");
		}
		return bitmap;
	}

	public void SaveImage(Bitmap bitmap, String path) {

		try {

			File file = new File(path);

			if (file.exists()) {

				file.delete();

			}

			FileOutputStream fileOutputStream = new FileOutputStream(path);

			try {
				if (fileOutputStream != null) {

					bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							fileOutputStream);

				}
			} finally {
				fileOutputStream.close();
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	private void deleteAllFiles(File root) {
		if (!root.getPath().contains(imgPath))
			return;
		File[] files = root.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory()) { // 判断是否为文件夹
					deleteAllFiles(f);
					try {
						f.delete();
					} catch (Exception e) {
					}
				} else {
					if (f.exists()) { // 判断是否存在
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
						}
					}
				}
			}
	}

	private void verifyDialog(String msg) {
		final Dialog dialog = new Dialog(getActivity(), R.style.popupDialog);
		dialog.setContentView(R.layout.dialog_share);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		Button okBtn = (Button) dialog.getWindow().findViewById(
				R.id.dismissBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tencent.onActivityResultData(requestCode, resultCode, data, mUIlistener);
	}

	public void shareToQQ(final boolean isQzone) {

		if (!Util.checkQQInstalled(mContext)) {
			showInstallQQDialog();
			return;
		}

		if (currentModal == MODAL_ARTICLE) {
			if (!hasArticleInfo) {
				Toast.makeText(mContext, "正在加载，请稍后再试！", Toast.LENGTH_SHORT)
						.show();
				getShareInfo(ShareData.articleID);
				return;
			}
		} else if (currentModal == MODAL_INVITE) {
			if (!hasInviteLink) {
				Toast.makeText(mContext, "正在加载中，请稍后再试！", Toast.LENGTH_SHORT)
						.show();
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
			bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL,
					ShareData.invite_link);
			bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, ShareData.invite_desc);
		}
		if (isQzone) {
			ArrayList<String> imgAry = new ArrayList<String>();
			if (currentModal == MODAL_INVITE)
				imgAry.add(ShareData.invite_imgUrl);
			else
				imgAry.add(ShareData.imgUrl);

			bundle.putStringArrayList(QQShare.SHARE_TO_QQ_IMAGE_URL, imgAry);
			MyApplication.tencent.shareToQzone(getActivity(), bundle,
					mUIlistener);
		} else {
			if (currentModal == MODAL_INVITE)
				bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, ShareData.invite_imgUrl);
			else
				bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, ShareData.imgUrl);

			MyApplication.tencent.shareToQQ(getActivity(), bundle, mUIlistener);
		}
	}

	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@JavascriptInterface
	public void jsShareLinkToWx(int scene, final String title,
			final String imgUrl, final String desc, final String link,
			final String appSecrets) {
		// 分享附带有分享key等信息

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				} else {

					try {
						boolean bInstallApp = false;
						JSONObject obj = new JSONObject(appSecrets);
						JSONArray shareKeyArray = null;
						if (scene == 1) {
							if (obj.has("timelineKeys")) {
								shareKeyArray = obj
										.getJSONArray("timelineKeys");
							}
						} else {
							if (obj.has("friendsKeys")) {
								shareKeyArray = obj.getJSONArray("friendsKeys");
							}
						}
						if (shareKeyArray != null) {
							for (int i = 0; i < shareKeyArray.length(); i++) {
								JSONObject data = shareKeyArray
										.getJSONObject(i);
								if (Util.checkApkExist(getActivity(),
										data.getString("package"))) {
									ShareData.setApp_secret(data
											.getString("key"));
									saveShareAppid(data.getString("key"));
									bInstallApp = true;
									break;
								}
							}
						}
						if (!bInstallApp && shareKeyArray != null) {// 没有该场景的key时不需安装分享助手
							JSONObject data = shareKeyArray.getJSONObject(0);
							String msg = "分享任务需安装" + data.getString("name")
									+ ",安装后再次分享即可";
							jsShowInstallApp(msg, "立即免费安装",
									data.getString("url"));
							return;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
						@SuppressWarnings("deprecation")
						@SuppressLint("NewApi")
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							Bitmap imgBm = responseBody == null ? null
									: BitmapFactory.decodeByteArray(responseBody,
											0, responseBody.length);
							if (imgBm == null) {
								imgBm = BitmapFactory.decodeResource(getResources(),
										R.drawable.ic_launcher);
							}

							Bitmap thumbImg = Util.compressBitmap(imgBm);

							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = link; // 链接

							WXMediaMessage msg = new WXMediaMessage(webpage);

							msg.title = title;
							msg.description = desc;

							msg.setThumbImage(thumbImg);

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System
									.currentTimeMillis());
							req.message = msg;
							req.scene = scene;
							MyApplication.WXapi.sendReq(req);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
						}

						@Override
						public Header[] getRequestHeaders() {
							return null;
						}
					};
					MyAnsyHttp.doGet(imgUrl, null, handler);

				}
			}
		});
	}

	// js分享链接到QQ
	@JavascriptInterface
	public void jsShareLinkToQQ(final int scene, final String title,
			final String imgUrl, final String desc, final String link) {
		Log.d(TAG, "jsShareLinkToQQ scene:" + scene + "  title:" + title
				+ "   imgUrl:" + imgUrl + " desc:" + desc + "  link:" + link);

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				} else {

					Bundle bundle = new Bundle();
					bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE,
							QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
					bundle.putString(QQShare.SHARE_TO_QQ_TITLE, title);
					bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, link);
					bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);

					if (scene == 1) {
						ArrayList<String> imgAry = new ArrayList<String>();
						imgAry.add(imgUrl);
						bundle.putStringArrayList(QQShare.SHARE_TO_QQ_IMAGE_URL,
								imgAry);
						MyApplication.tencent.shareToQzone(getActivity(),
								bundle, mUIlistener);
					} else {
						bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl);
						MyApplication.tencent.shareToQQ(getActivity(), bundle,
								mUIlistener);
					}
				}
			}
		});
	}

	// js调用 分享图片到微信
	@JavascriptInterface
	public void jsShareImageToWx(int scene, final String title,
			final String imgUrl, final String desc, final String appSecrets) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				} else {

					try {
						boolean bInstallApp = false;
						JSONObject obj = new JSONObject(appSecrets);
						JSONArray shareKeyArray = null;
						if (scene == 1) {
							if (obj.has("timelineKeys")) {
								shareKeyArray = obj
										.getJSONArray("timelineKeys");

							}
						} else {
							if (obj.has("friendsKeys")) {
								shareKeyArray = obj.getJSONArray("friendsKeys");

							}
						}

						if (shareKeyArray != null) {
							for (int i = 0; i < shareKeyArray.length(); i++) {
								JSONObject data = shareKeyArray
										.getJSONObject(i);
								if (Util.checkApkExist(getActivity(),
										data.getString("package"))) {
									ShareData.setApp_secret(data
											.getString("key"));
									saveShareAppid(data.getString("key"));
									bInstallApp = true;
									break;
								}
							}
						}
						if (!bInstallApp && shareKeyArray != null) {// 没有该场景的key时不需安装分享助手
							JSONObject data = shareKeyArray.getJSONObject(0);
							String msg = "分享任务需安装" + data.getString("name")
									+ ",安装后再次分享即可";
							jsShowInstallApp(msg, "立即免费安装",
									data.getString("url"));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
						@SuppressWarnings("deprecation")
						@SuppressLint("NewApi")
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							Bitmap imgBm = responseBody == null ? null
									: BitmapFactory.decodeByteArray(responseBody,
											0, responseBody.length);
							if (imgBm == null) {
								imgBm = BitmapFactory.decodeResource(getResources(),
										R.drawable.ic_launcher);
							}

							Bitmap bmp = imgBm;
							WXImageObject imgObj = new WXImageObject(bmp);

							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = imgObj;
							msg.title = title;
							msg.description = desc;

							int imgW = bmp.getWidth();
							int imgH = bmp.getHeight();
							int scaleWidth = 120;
							int newW = scaleWidth;
							int newH = imgH * newW / imgW;
							Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,
									newW, newH, true);

							byte[] thumb = Util.bmpToByteArray(thumbBmp, true);
							msg.thumbData = thumb;

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("img");
							req.message = msg;
							req.scene = scene;
							MyApplication.WXapi.sendReq(req);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
						}

						@Override
						public Header[] getRequestHeaders() {
							return null;
						}
					};
					MyAnsyHttp.doGet(imgUrl, null, handler);

				}
			}
		});
	}

	private static String insertImageToSystem(Context context,
			String imagePath) {
		String url = "";
		try {
			String fileNmae = "rrkb";

			url = MediaStore.Images.Media.insertImage(context
					.getContentResolver(), imagePath, fileNmae, "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return url;
	}

	@JavascriptInterface
	public void jsShareImageToQQ(final String imgUrl) {
		Log.d(TAG, "jsShareImageToQQ imgUrl:" + imgUrl);

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				} else if (!Util.checkQQInstalled(getActivity())) {
					showInstallQQDialog();
				} else {

					AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
						@Override
						@SuppressLint("NewApi")
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							Bitmap imgBm = responseBody == null ? null
									: BitmapFactory.decodeByteArray(responseBody,
											0, responseBody.length);
							if (imgBm == null) {
								imgBm = BitmapFactory.decodeResource(getResources(),
										R.drawable.ic_launcher);
							}
							SaveImage(imgBm, jsPath + "jsimg.jpg");
							Bundle params = new Bundle();
							params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE,
									QQShare.SHARE_TO_QQ_TYPE_IMAGE);

							params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL,
									jsPath + "jsimg.jpg");
							MyApplication.tencent.shareToQQ(getActivity(),
									params, new BaseUiListener());

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
						}

						@Override
						public Header[] getRequestHeaders() {
							return null;
						}
					};
					MyAnsyHttp.doGet(imgUrl, null, handler);

				}
			}
		});
	}

	@JavascriptInterface
	public void actionShowShare(final String title, final String imgUrl,
			final String desc, final String link, final String appSecret) {

		getActivity().runOnUiThread(new Runnable() {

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

	// 判断是否手机wifi是否是开着拖管的
	@JavascriptInterface
	public int jsIsWifiProxy() {
		return Util.isWifiProxy(getActivity()) ? 1 : 0;
	}

	// 获取app版本号
	@JavascriptInterface
	public String jsGetAppVersion() {
		String strVer = "";
		try {
			strVer = Util.getVersionName(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strVer;
	}

	// 获取已安装应用列表
	@JavascriptInterface
	public String jsGetInstallApps() {
		String str = "";
		try {
			str = Util.getIstallApps(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	@JavascriptInterface
	public void jsShowInstallApp(String msg, String positiveButtonTitle,
			final String sUrl) {
		AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
		builer.setTitle("提示");
		builer.setMessage(msg);
		builer.setPositiveButton(positiveButtonTitle,
				new DialogInterface.OnClickListener() {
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

	// 打开浏览器
	@JavascriptInterface
	public void jsOpenBrowser(final String sUrl) {
		Log.i(TAG, " jsOpenBrowser");
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(sUrl);
		intent.setData(content_url);
		startActivity(intent);
	}

	// 微信等认证登录
	@JavascriptInterface
	public void jsWxLogin() {
		Log.i(TAG, " jsWxLogin");
		progressDialog = ProgressDialog.show(getActivity(), "", "正在启动微信...");
		progressDialog.setCancelable(true);
		dbHelper.clearRecord();
		Login login = new Login(getActivity(), progressDialog);
		login.sendAuth();
	}

	@JavascriptInterface
	public String jsGetClipboardText() {
		return Util.getClipboardText(getActivity());
	}

	@JavascriptInterface
	public void jsPlayGoldSound() {
		SoundUtils.playSound(R.raw.gold);
	}

	@JavascriptInterface
	public void jsOpenArticle(final String articleId) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", articleId);

				String detail_url=MyApplication.getArticlUrlById(""+articleId);
				
				map.put("detail_url", detail_url);
				
				Intent it = new Intent(getActivity(), MainActivity.class);
				SerializableMap myMap = new SerializableMap();
				myMap.setMap(map);
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", myMap);

				it.putExtras(bundle);
				
				it.putExtra("showType", "article/detail");
				getActivity().startActivity(it);
			}
		});
	}

	@JavascriptInterface
	public void jsGoHomeTab() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				} else {
					((NavActivity) getActivity()).setChoiceItem(0);
				}

			}
		});
	}

	@JavascriptInterface
	public void jsSwitchButtomTab(final int index) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!MyApplication.checkIsLogin()) {
					Intent intent = new Intent(getActivity(),
							WelComeActivity.class);
					startActivity(intent);
				} else {
					((NavActivity) getActivity()).setChoiceItem(index);
				}

			}
		});
	}

	@JavascriptInterface
	public void jsJoinQQGroup(String key) {
		joinQQGroup(key);
	}

	@JavascriptInterface
	public void jsSetClipboard(String info) {
		Util.setClipboardText(getActivity(), info);
	}

	@JavascriptInterface
	public String jsCheckPushEnable() {
		return MyApplication.pushEnable;
	}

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

}
