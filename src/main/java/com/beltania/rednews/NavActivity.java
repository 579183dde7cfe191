/*
 * Runs the app's main tabbed screen: four bottom tabs switch among one home fragment, two web
 * fragments and one personal-centre fragment, and the top bar's right button and reward box change
 * with the chosen tab. On creation a loading overlay covers the screen for one second. Unless the
 * account state is 2, delayed tasks fetch the promotion list, report the location and start any
 * pending update. A Timer drives a countdown on the timed-reward box through a main-thread
 * Handler, and the next reward time is kept in shared preferences. Other classes reach the running
 * instance through the static thisActivity field, and login results come back through the Login
 * callbacks.
 */
package com.beltania.rednews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.beltania.kuaibao.R;
import com.beltania.kuaibao.db.DBOpenHelper;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.cache.ImageLoader;
import com.beltania.rednews.fragment.HomeFr;
import com.beltania.rednews.fragment.MyFr;
import com.beltania.rednews.fragment.WebFr;
import com.beltania.rednews.update.CheckVersion;
import com.beltania.rednews.util.Login;
import com.beltania.rednews.util.Login.LoginCallBackInterface;
import com.beltania.rednews.util.MyLocationMgr;
import com.beltania.rednews.util.MyLocationMgr.MyLocationMgrInterface;
import com.beltania.rednews.util.OkHttpUtil;
import com.beltania.rednews.util.OkHttpUtil.OnPostCallBackListener;
import com.beltania.rednews.util.ServerAPI;
import com.beltania.rednews.util.SharedPreferencesUtil;
import com.beltania.rednews.util.SoundUtils;
import com.beltania.rednews.util.Util;
import com.beltania.rednews.views.GiftRainView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NavActivity extends FragmentActivity implements OnClickListener,LoginCallBackInterface {

	/**
	 * ARGB colours: white is each tab's background, gray is the label colour of unselected tabs,
	 * and orange is the label colour that setChoiceItem gives the selected tab.
	 */
	private int white = 0xffffffff;
	private int gray = 0xff666666;
	private int orange = 0xffe31d19;

	private TextView navtv_title;
	private String TAG = "NavActivity";

	private LinearLayout bottom_tab_layout;
	private RelativeLayout main_nav_layout;

	/**
	 * Root view inflated in onCreate. It is kept static so it can anchor the promotion popup and
	 * be handed to CheckVersion.
	 */
	public static View mView;
	/**
	 * Set in onCreate and cleared by doFinish. getActivityContext, showIncomeInfo and the
	 * preference calls read it, so after doFinish they see null.
	 */
	static NavActivity thisActivity;

	/**
	 * Shared dialog shown by wxLogin and closed by dismissDlg. Login receives the field's value as
	 * it stands during onCreate, so a dialog that wxLogin creates later is not the object passed
	 * to Login.
	 */
	public static ProgressDialog progressDialog;
	private static final int INITFRAGMENT = 1;
	
	/**
	 * Read from the default display in onCreate. showPopupWindow uses screenWidth to size the
	 * promotion popup.
	 */
	public static int screenWidth;
	public static int screenHeight;

	private Button navbtn_box;
	private Button navbtn_right;
	private Login login;

	private RelativeLayout tab1_layout;
	private ImageView imgTab1;
	private TextView txtTab1;

	private RelativeLayout tab2_layout;
	private ImageView imgTab2;
	private TextView txtTab2;

	private RelativeLayout tab3_layout;
	private ImageView imgTab3;
	private TextView txtTab3;

	private RelativeLayout tab4_layout;
	private ImageView imgTab4;
	private TextView txtTab4;

	/**
	 * Index of the visible tab, from 0 to 3. It decides the right button's look and action, the
	 * back-key handling and whether the small promotion image is shown.
	 */
	private int selTabIndex = 0;

	/**
	 * Each fragment is created on the first selection of its tab and is then only hidden and
	 * shown, never replaced. Null means the tab has not been opened yet.
	 */
	private HomeFr frHome;
	private WebFr frShouTu;
	private WebFr frTask;
	private MyFr frMy;
	private FragmentManager fManager;

	private Context mContext = null;

	public static final String TYPE = "type";
	public static final String CODE = "code";
	CheckVersion checkVer;
	
	private double latitude = 0.0f;
	private double longitude = 0.0f;
	
	/**
	 * Starts at -1 until getActivityList stores the server's notice id. lastBulletinId is the last
	 * seen id captured when that fetch starts, and setRigntButton compares the two to pick the
	 * notice icon.
	 */
	private int bulletinId = -1;
	private int lastBulletinId;
	
	private ImageView ivSmallActivity;
	private RelativeLayout ivLoading;
	/**
	 * True while the promotion popup is up. It makes showPopupWindow ignore further calls and
	 * makes dispatchTouchEvent drop every touch.
	 */
	private boolean popWindowPresenting;
	private PopupWindow popupWindow;
	
	private static final long SPLASHTIME = 1000;  //闪屏动画延时时间
	private static final int STOPSPLASH = 0;  //结束闪屏消息
	
	private static Handler mHandler = new Handler();
	
	 /**
	  * Receives the STOPSPLASH message that initViews sends SPLASHTIME ms later. It reveals the
	  * top bar and the tab bar, which initViews had set to GONE, and removes the loading overlay.
	  */
	 private Handler splashHandler = new  Handler(){  
	        public void handleMessage(android.os.Message msg) {  
	            switch (msg.what) {  
	            case STOPSPLASH://结束动画  
	         		Log.d(TAG, "stop splash"); 
	                main_nav_layout.setVisibility(View.VISIBLE);
	        		bottom_tab_layout.setVisibility(View.VISIBLE);    		
            		ivLoading.setVisibility(View.GONE);
	                break; 
	            }  
	            super.handleMessage(msg);  
	        }  
	 };  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		fManager = getSupportFragmentManager();
		thisActivity = this;
		mContext = thisActivity;
		// The layout is inflated by hand and kept in mView so that the popup and CheckVersion can
		// use the same root view.
		mView = LayoutInflater.from(mContext).inflate(R.layout.activity_nav, null);  
		setContentView(mView);
	 
		// Login is built and given this listener before the intent is checked, because a type 0
		// launch passes its code to login.getResult at once.
		login = new  Login(this,progressDialog);
		login.SetLoginListener(thisActivity);
		
		this.screenWidth =  getWindowManager().getDefaultDisplay().getWidth ();
		this.screenHeight =  getWindowManager().getDefaultDisplay().getHeight ();
		
		// initViews must run before setChoiceItem and the intent handling, since both use views
		// found there.
		initViews();		

		// TYPE defaults to -1, and only 0 triggers login. For example, a launch with type=0 and a
		// code string hands that code to login.getResult; any other launch skips it.
		int type = getIntent().getIntExtra(TYPE, -1);
		if (type == 0) {
			String code = getIntent().getStringExtra(CODE);
			login.getResult(code);
		}

		setChoiceItem(0);
		
		// In state 2 a dialog that cannot be cancelled shows bannedContent, and its button exits
		// the process. None of the delayed startup tasks below are scheduled in that case.
		if(MyApplication.state==2)
		{
			AlertDialog.Builder builer = new AlertDialog.Builder(this) ;
	        builer.setTitle("提示") ;
	        builer.setMessage(MyApplication.bannedContent) ;
	        builer.setCancelable(false);
	        builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					System.exit(0);
				}
	        });
	        AlertDialog dialog = builer.create() ;
	        dialog.show() ;
		}
		else
		{
			checkVer = new CheckVersion(this,mView);
			myLocation = new MyLocationMgr(this);
			
			// The promotion list is fetched one second after creation only when updateFlag is 0.
			// With any other value, the update runnable below does the work instead.
			if(MyApplication.updateFlag == 0 )  //非升级模式
			{
				mHandler.postDelayed(new Runnable() {
					public void run() 
					{
						Log.d(TAG, "onCreate  getActivityList()");
						getActivityList();
					}
				}, 1000);
			}
			
			// Location is requested five seconds after creation. The callback stores the
			// coordinates in the fields and reports them together with the device info.
			mHandler.postDelayed(new Runnable() {
				public void run() 
				{
					myLocation.setMyLocationListener(new MyLocationMgrInterface() {
						public void onGetLocationOk(double lat, double lon) 
						{
							latitude = lat;
							longitude = lon;
							ServerAPI.reportDeviceInfo(latitude, longitude);
						}
					} );
					myLocation.getLocation();
				}
			}, 5000); 
			
			// One second after creation, a positive updateFlag starts the APK download with the
			// stored URL and description. The third argument is true only when the flag equals 2.
			int delayTime = 1000;
			mHandler.postDelayed(new Runnable() {
				public void run() 
				{
					if(MyApplication.updateFlag >0 )
						checkVer.downloadApk(MyApplication.updateUrl, MyApplication.updateDesc, MyApplication.updateFlag == 2,false);			
				}
		    }, delayTime);
		}
	}

	/**
	 * Hides the top bar and tab bar behind the loading overlay and schedules their reveal, finds
	 * and wires every view, and restores the reward box state from preferences.
	 */
	private void initViews() 
	{
		ivLoading = (RelativeLayout)findViewById(R.id.nav_iv_loading);
		ivLoading.setVisibility(View.VISIBLE);
		
	    Message msg =new Message();  
	    msg.what = STOPSPLASH;  
	    splashHandler.sendMessageDelayed(msg,SPLASHTIME);  
		
    	bottom_tab_layout = (LinearLayout) findViewById(R.id.nav_bottom_tab_layout);
    	bottom_tab_layout.setVisibility(View.GONE);
				
		main_nav_layout = (RelativeLayout) findViewById(R.id.main_nav_layout);
		main_nav_layout.setVisibility(View.GONE);
		
		navtv_title = (TextView) findViewById(R.id.tv_nav_title);
		navbtn_box = (Button) findViewById(R.id.main_navbtn_box);
		navbtn_right = (Button) findViewById(R.id.navbtn_right);
		navbtn_right.setOnClickListener(this);
		
		navbtn_box.setFocusable(false);
		navbtn_box.setText("领取    ");
		Drawable drawable = getResources().getDrawable(R.drawable.baoxiang);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		navbtn_box.setCompoundDrawables(drawable, null, null, null); // 设置左图标
		
	    // The stored value is a Long and defaults to 0L. A time still in the future restarts the
	    // countdown timer; 0 means no time is known yet, so it is fetched silently from the
	    // server. A stored time already past starts neither, and the box keeps its claim label.
	    Long val = (Long)SharedPreferencesUtil.getData(thisActivity, NEXT_RWD, 0l);
	    nextRewardTime = val.longValue();
	    long curr = System.currentTimeMillis();
		long diff = (curr - nextRewardTime)/1000;
		if(diff < 0)
			diff = -diff;
		if(curr < nextRewardTime)  //时间未到,设置定时器
			setTimerTask();
		if(nextRewardTime  == 0)  //初始化
			getRewardTime(true); //获取下次奖励时间
		
		navbtn_box.setOnClickListener( new OnClickListener() {
			public void onClick(android.view.View v) 
			{	
				// Tapping the reward box needs a login. Without one it shows a message dialog;
				// with one it calls getRewardTime(false), which claims the reward and shows
				// feedback.
				if(!MyApplication.checkIsLogin())  //未登录
				{
					Util.showMessageDialog(thisActivity, "时段奖励", "登录后可开启时段奖励");
				}
				else
				{
					getRewardTime(false); //领取时段奖励
				}
			};
		});
		
		ivSmallActivity = (ImageView)mView.findViewById(R.id.nav_small_img);
		
		imgTab1 = (ImageView) findViewById(R.id.img_connect);
		txtTab1 = (TextView) findViewById(R.id.txt_connect);

		imgTab2 = (ImageView) findViewById(R.id.img_application);
		txtTab2 = (TextView) findViewById(R.id.txt_application);

		imgTab3 = (ImageView) findViewById(R.id.img_base);
		txtTab3 = (TextView) findViewById(R.id.txt_base);

		imgTab4 = (ImageView) findViewById(R.id.img_my);
		txtTab4 = (TextView) findViewById(R.id.txt_my);

		tab1_layout = (RelativeLayout) findViewById(R.id.tab1_layout);
		tab2_layout = (RelativeLayout) findViewById(R.id.tab2_layout);
		tab3_layout = (RelativeLayout) findViewById(R.id.tab3_layout);
		tab4_layout = (RelativeLayout) findViewById(R.id.tab4_layout);

		tab1_layout.setOnClickListener(this);
		tab2_layout.setOnClickListener(this);
		tab3_layout.setOnClickListener(this);
		tab4_layout.setOnClickListener(this);
	}

	public static void dismissDlg() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Finishes the tracked instance and clears the static reference, so a second call does
	 * nothing.
	 */
	public static void doFinish() {
		if(thisActivity!=null)
		{
			thisActivity.finish();
		    thisActivity=null;
		}
	}

	/**
	 * Handles the right top-bar button and the four tab layouts. The right button's action depends
	 * on selTabIndex: 0 opens the notice list, 1 opens the invite record and 3 opens settings.
	 * Tabs 1 and 3 send a user who is not logged in to WelComeActivity instead. On tab 2 the
	 * button is invisible.
	 */
	public void onClick(View v) {
		System.out.println("onClick.................");
		switch (v.getId()) {
		case R.id.navbtn_right:

			if (selTabIndex == 0) {  //公告
				
				Intent it = new Intent(mContext, MainActivity.class);
				// The API path is passed as showType, and the URL is the signed form that
				// getFunctionSignUrl builds for that same path.
				String  api = "activity/noticeList";
				it.putExtra("showType", api);
				it.putExtra("url", MyApplication.getFunctionSignUrl(api));
				startActivity(it);
				
				// Records the current notice as seen, both in memory and in preferences.
				// lastBulletinId is refreshed only in getActivityList, so the new-notice icon is
				// not swapped here.
				MyApplication.bulletinId = bulletinId;
			    SharedPreferencesUtil.saveData(thisActivity,"bulletinId",MyApplication.bulletinId);
			}
			else if (selTabIndex == 1) {  // 邀请记录
				if(!MyApplication.checkIsLogin())  //未登录
				{
					Intent intent = new Intent(thisActivity, WelComeActivity.class);
					startActivity(intent);
				}
				else
				{
					Intent it = new Intent(mContext, MainActivity.class);
					String  api = "activity/inviteRecord";
					it.putExtra("showType", api);
					it.putExtra("url", MyApplication.getFunctionSignUrl(api));
					startActivity(it);
				}
			}
			else if (selTabIndex == 3) { // 设置
				if(!MyApplication.checkIsLogin())  //未登录
				{
					Intent intent = new Intent(thisActivity, WelComeActivity.class);
					startActivity(intent);
				}
				else
				{
					Intent it = new Intent(mContext, SettingActivity.class);
					startActivity(it);
				}
			}
			break;
		case R.id.tab1_layout:
			setChoiceItem(0);
			break;
		case R.id.tab2_layout:
			setChoiceItem(1);
			break;
		case R.id.tab3_layout:
			setChoiceItem(2);
			break;
		case R.id.tab4_layout:
			setChoiceItem(3);
			break;

		default:
			break;
		}

	}

	/**
	 * Order matters here. The index is stored first so setRigntButton sees it. Then every tab is
	 * reset to gray with its plain icon and every fragment is hidden, and only after that is the
	 * chosen tab highlighted and its fragment added or shown. A single commit at the end applies
	 * the hides and the add or show together. Reselecting a web tab calls reloadData before
	 * showing it, while HomeFr is only shown again.
	 */
	public void setChoiceItem(int index) {
		selTabIndex = index;
		setRigntButton();
		
		Log.d(TAG, "setChoiceItem:" + index);
		FragmentTransaction transaction = fManager.beginTransaction();
		clearChioce();
		hideFragments(transaction);
		imgTab1.setImageResource(R.drawable.tab1);
		imgTab2.setImageResource(R.drawable.tab2);
		imgTab3.setImageResource(R.drawable.tab3);
		imgTab4.setImageResource(R.drawable.tab4);
		switch (index) {
		case 0:
			try 
			{
				navtv_title.setText("人人快报");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			txtTab1.setTextColor(orange);
			imgTab1.setImageResource(R.drawable.tab1_s);
			
			// A tag of 1 shows the small promotion image and 2 hides it. At 0, before any
			// promotion has arrived, the image keeps whatever visibility it already has.
			if(smallActivityTag == 1 )  //最新小图有内容
				ivSmallActivity.setVisibility(View.VISIBLE);
			else if (smallActivityTag == 2)  //有广告，无显示
				ivSmallActivity.setVisibility(View.INVISIBLE);
			
			if (frHome == null) {
				frHome = new HomeFr();
				transaction.add(R.id.content, frHome);
			} else {
				transaction.show(frHome);
			}
			break;
		case 1:
			navtv_title.setText("收徒");
			txtTab2.setTextColor(orange);
			imgTab2.setImageResource(R.drawable.tab2_s);
			
			ivSmallActivity.setVisibility(View.INVISIBLE);
			
			if (frShouTu == null) {
				frShouTu = new WebFr();
				// The URL and API path are set before the fragment is added in this transaction.
				frShouTu.mUrl = MyApplication.getActivityInviteUrl();
				frShouTu.api = "activity/invite";
				transaction.add(R.id.content, frShouTu);
			} else {
				frShouTu.reloadData();
				transaction.show(frShouTu);
				frShouTu.resumeWebView();
			}
			break;
		case 2:
			navtv_title.setText("任务");
			txtTab3.setTextColor(orange);

			imgTab3.setImageResource(R.drawable.tab3_s);
			
			ivSmallActivity.setVisibility(View.INVISIBLE);
			
			if (frTask == null) {
				frTask = new WebFr();
				frTask.mUrl = MyApplication.getActivityTaskUrl();
				frTask.api = "activity/task";
				transaction.add(R.id.content, frTask);
			} else {
				frTask.reloadData();
				transaction.show(frTask);
				frTask.resumeWebView();
			}
			
			break;
		case 3:
			navtv_title.setText("个人中心");
			txtTab4.setTextColor(orange);
			imgTab4.setImageResource(R.drawable.tab4_s);
			
			ivSmallActivity.setVisibility(View.INVISIBLE);
		
			if (frMy == null) {
				frMy = new MyFr();
				// The personal centre loads the signed URL for "member/me".
				frMy.mUrl = MyApplication.getFunctionSignUrl("member/me");
				transaction.add(R.id.content, frMy);
			} else {
				transaction.show(frMy);
				frMy.resumeWebView();
				frMy.reloadData(false);
			}
			
			break;
		}
		transaction.commit();
		bottom_tab_layout.invalidate();
	}

	/**
	 * The right button is visible on every tab except 2, and the reward box only on tab 0. On tab
	 * 0 the icon is icon_msg1 when bulletinId > 0 and differs from lastBulletinId. For example,
	 * last 5 and server 7 gives icon_msg1; server 5, or -1 before any fetch, gives icon_msg. Tab 2
	 * only gets empty text and invisibility.
	 */
	private void setRigntButton() {
		navbtn_right.setText("");

		if(selTabIndex != 2 )
			navbtn_right.setVisibility(View.VISIBLE);
		else
			navbtn_right.setVisibility(View.INVISIBLE);
		
		if(selTabIndex == 0)
			navbtn_box.setVisibility(View.VISIBLE);
		else
			navbtn_box.setVisibility(View.INVISIBLE);
		
		if (selTabIndex == 0) {
			navbtn_right.setText("  ");
			Drawable drawableM = getResources().getDrawable(R.drawable.icon_msg);
			if(bulletinId >0 && bulletinId != lastBulletinId)  //有最新公告
			{
				drawableM = getResources().getDrawable(R.drawable.icon_msg1);
			}
			drawableM.setBounds(0, 0, drawableM.getMinimumWidth(), drawableM.getMinimumHeight());
			navbtn_right.setCompoundDrawables(null, null, drawableM, null); 
		} else if (selTabIndex == 1) {
			navbtn_right.setText("邀请记录");
			navbtn_right.setCompoundDrawables(null, null, null, null); 
		} 
		else if (selTabIndex == 3) {
			navbtn_right.setText("  ");
			Drawable drawableM = getResources().getDrawable(R.drawable.icon_setting);
			drawableM.setBounds(0, 0, drawableM.getMinimumWidth(), drawableM.getMinimumHeight());
			navbtn_right.setCompoundDrawables(null, null, drawableM, null); 
		}
	}

	// 将所有的Fragment都置为隐藏状态
	private void hideFragments(FragmentTransaction transaction) {
		// Each check is needed because fragments are created only when their tab is first chosen.
		if (frHome != null) {
			transaction.hide(frHome);
		}
	
		if (frShouTu != null) {
			transaction.hide(frShouTu);
		}

		if (frTask != null) {
			transaction.hide(frTask);
		}

		if (frMy != null) {
			transaction.hide(frMy);
		}
	}

	/**
	 * Resets only backgrounds and label colours. setChoiceItem resets the icons separately.
	 */
	public void clearChioce() {
		tab1_layout.setBackgroundColor(white);
		txtTab1.setTextColor(gray);

		tab2_layout.setBackgroundColor(white);
		txtTab2.setTextColor(gray);

		tab3_layout.setBackgroundColor(white);
		txtTab3.setTextColor(gray);

		tab4_layout.setBackgroundColor(white);
		txtTab4.setTextColor(gray);
	}

	/**
	 * Resumes the web views of whichever web-backed fragments exist. HomeFr is not touched here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (frMy != null) {
			frMy.resumeWebView();
		}
		if (frTask != null) {
			frTask.resumeWebView();
		}
		if (frShouTu != null) {
			frShouTu.resumeWebView();
		}
	}

	/**
	 * Back first steps through the web history of the visible web tab. If there is no history, or
	 * the tab is 0, the task is moved to the background instead of the activity finishing, so the
	 * activity and its fragments survive. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		if (selTabIndex == 3
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& frMy.mWebView.canGoBack()) {
			frMy.mWebView.goBack();
			b = true;
		} else if (selTabIndex == 2
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& frTask.mWebView.canGoBack()) {
			frTask.mWebView.goBack();
			b = true;
		} else if (selTabIndex == 1
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& frShouTu.mWebView.canGoBack()) {
			frShouTu.mWebView.goBack();
			b = true;
		} 
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			moveTaskToBack(false);
			b = true;
		}

		else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * While this popup or CheckVersion's popup is presenting, every touch on the activity window
	 * is dropped by returning false. The popup draws in its own window, so its buttons still
	 * receive taps.
	 */
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if(!popWindowPresenting && !checkVer.popWindowPresenting)
		{
			return super.dispatchTouchEvent(event);
		}
		else
		{
			return false;
		}
	}
		
	@Override
	protected void onRestart() {
		Log.d(TAG, "on restart");
		super.onRestart();
	}
	
	/**
	 * Posts an ongoing notification whose tap reopens NavActivity. Assigning FLAG_ONGOING_EVENT
	 * with = replaces any flags the builder set. The id 1000 must match the one cancelNotification
	 * uses.
	 */
	@SuppressLint("NewApi")
	public void sendLocalNotify()
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent it = new Intent(this, NavActivity.class);

		String appName = getResources().getString(R.string.app_name);
		PendingIntent contentIntent = PendingIntent.getActivity(this , 0 , it ,0); 
		Notification notification = new Notification.Builder(this)
	       .setContentTitle(appName)
	       .setContentText("阅读文章拿奖赏,点我随时赚钱")
	       .setContentIntent(contentIntent)
	       .setSmallIcon(R.drawable.ic_launcher).setWhen(0)
	       .build(); 			
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		int NOTI_ID = 1000;
		mNotificationManager.notify(NOTI_ID, notification);

	}

	private void cancelNotification()
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int NOTI_ID = 1000;
	    mNotificationManager.cancel(NOTI_ID);
	}

	/**
	 * Stays 0 until showSmallActivity sets it to 1. setChoiceItem reads it when tab 0 is chosen.
	 */
	private int smallActivityTag;
	
	/**
	 * Receives the Tencent SDK results forwarded by onActivityResult. It only logs them.
	 */
	private BaseUiListener mUIlistener = new BaseUiListener();

	/**
	 * Posts "activity/list" with no parameters. A reply with non-negative status updates the
	 * notice id and right button, may show the small image, and may show one promotion as a popup
	 * or text dialog. A negative status shows msgContent as a toast, and an IOException is only
	 * logged.
	 */
	private void getActivityList()
	{
		Map<String, Object> map = new HashMap<String, Object>();   
		// The last seen id is captured before the request, so the new-notice icon compares the
		// server's id against the id saved when the notice list was last opened.
		lastBulletinId = MyApplication.bulletinId;
		OkHttpUtil.postDataWithParame("activity/list", map, new OnPostCallBackListener() {			
			@Override
			public void OnPostCallBack(JSONObject jsonData, IOException e) throws JSONException 
			{
				if ( e == null ) 
				{	
					Log.d(TAG, "OnPostCallBack: " + jsonData.toString());					
					int status = jsonData.getInt("status");
					if(status >= 0 )
					{
	                   JSONObject data = jsonData.getJSONObject("data"); 
	                   // getInt and getBoolean throw JSONException when the key is missing. The
	                   // exception leaves the callback, which declares it, and nothing after it
	                   // runs.
	                   bulletinId = data.getInt("bulletinId");
	                   setRigntButton();
	                   boolean display = data.getBoolean("display");
	                   if(display ==true)
	                   {
	                	   String  picUrl = data.getString("picUrl");
	                	   String linkUrl = data.getString("linkUrl");
	                	   showSmallActivity(picUrl,linkUrl);
	                   }
	                   if(data.has("activity"))
	                   {
	                	   JSONObject activity = data.getJSONObject("activity"); 
	                	   String picUrl=null, linkUrl=null, describe=null;
	                	   // These are the defaults when keys are absent: closeType 0, and
	                	   // alcertCount -1, which means the promotion is shown on every launch.
	                	   int closeType = 0, alcertCount = -1;
	                	   if(activity.has("picUrl"))
	                		   picUrl = activity.getString("picUrl");
	                	   if(activity.has("linkUrl"))
	                		   linkUrl = activity.getString("linkUrl");
	                	   if(activity.has("closeType"))
	                		   closeType  = Integer.parseInt( activity.getString("closeType") );
	                	   if(activity.has("describe"))
	                		   describe = activity.getString("describe");
	                	   if(activity.has("alcertCount"))
	                		   alcertCount = activity.getInt("alcertCount");
	                	   if(alcertCount == -1)  //每次启动都提醒
	                	   {
		                	   // An image is preferred over text. With neither picUrl nor
		                	   // describe, nothing is shown.
		                	   if(picUrl != null)
		                		   showPopupWindow(picUrl,linkUrl,closeType);
		                	   else if(describe != null )
		                		   showTextActivity(describe,linkUrl,closeType);
	                	   }
	                	   else  //判断次数是否够
	                	   {
	                	   	   // A per-promotion counter is stored under "alertid" plus the id.
	                	   	   // With alcertCount 3, the first three launches read 0, 1 and 2,
	                	   	   // show the promotion and save 1, 2 and 3; the fourth reads 3, which
	                	   	   // is not below 3, so it is skipped. The count is saved before the
	                	   	   // show attempt, so a call that showPopupWindow ignores still uses
	                	   	   // one showing.
	                	   	   String activityKey = "alertid" + activity.getString("id") ;
		                	   Integer  saveCount =(Integer) SharedPreferencesUtil.getData(thisActivity,activityKey,0);
		                	   
		                	   if(saveCount < alcertCount)  //次数未达上限
		                	   {
		                		   SharedPreferencesUtil.saveData(thisActivity,activityKey,++saveCount);
		                		   
			                	   if(picUrl != null)
			                		   showPopupWindow(picUrl,linkUrl,closeType);
			                	   else if(describe != null )
			                		   showTextActivity(describe,linkUrl,closeType);
		                	   }
	                	   }
	             
	                   }
					}
					else
					{
						Toast.makeText(NavActivity.this, jsonData.getString("msgContent"), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Log.d(TAG, "OnPostCallBack: " + e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * Marks the small image as having content and shows it right away only if tab 0 is visible;
	 * otherwise setChoiceItem shows it when tab 0 is chosen. Tapping the image sends a user who is
	 * not logged in to the login screen and otherwise opens the link.
	 */
	private void showSmallActivity(String imgUrl,final String linkUrl)
	{
		smallActivityTag = 1;
		
		if(selTabIndex == 0)
			ivSmallActivity.setVisibility(View.VISIBLE);
		ImageLoader mImageLoader = new ImageLoader(mContext);
		mImageLoader.DisplayImage(imgUrl, ivSmallActivity, false);
		ivSmallActivity.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v) 				
			{					
				if(!MyApplication.checkIsLogin())  //未登录
				{
					showLogin();
				}
				else
				{
					openWebUrl(linkUrl);
				}				
			}				
		});
	}
	
	/**
	 * Shows the text in a dialog with one button. With closeType 1 and a non-null link, tapping
	 * the button opens the link through openWebUrl.
	 */
	private void showTextActivity(String text,final String link,final int closeType)
	{
		AlertDialog.Builder builer = new AlertDialog.Builder(this) ;  
        builer.setTitle("") ;  
        builer.setMessage(text) ;   
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() 
        { 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				if(closeType == 1 && link != null)
					openWebUrl(link);
				if(closeType <2)
					dialog.dismiss();
			}
        };
        
        builer.setPositiveButton("点此前往安装" ,clickListener);
      
        AlertDialog dialog = builer.create() ;  
        dialog.show() ;  
		
	}
	
	/**
	 * Only one popup can be up at a time. The flag is set first, and every close path through the
	 * buttons clears it. closeType 2 hides the close button, and the popup is neither focusable
	 * nor closed by outside touches, so tapping the image is then the only way to close it. With
	 * closeType 1, the close button also opens the link, adding parameters when it has no '?'.
	 */
	private void showPopupWindow(String imgUrl,final String link,final int closeType)  //显示最新活动图片
	{
		if(!popWindowPresenting)
		{
			popWindowPresenting = true;
			
			View contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_activity_window, null);
	        popupWindow = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);  
	  
	        ImageButton btnClose = (ImageButton) contentView.findViewById(R.id.popwindow_btn_close);
	        if(closeType == 2)
	        	btnClose.setVisibility(View.GONE);
	        btnClose.setOnClickListener(new OnClickListener() {  
	            public void onClick(View v) {  
	            	if(closeType == 1 && link != null)
	            	{
	            		String linkUrl = link;
			        	if(!linkUrl.contains("?"))		        	
			        		linkUrl = MyApplication.getParampUrl(linkUrl);
			        	
	            		openWebUrl(linkUrl);
	            	}
	                popupWindow.dismiss();  
	                popWindowPresenting = false;
	            }  
	        }); 
	        
	        ImageLoader mImageLoader = new ImageLoader(mContext);
	        mImageLoader.setScaleParam(800);
	        ImageView iv = (ImageView) contentView.findViewById(R.id.popwindow_img);
	        mImageLoader.DisplayImage(imgUrl, iv, false);
	        iv.setOnClickListener(new OnClickListener() {  
	            public void onClick(View v) 
	            { 
	            	// Both branches dismiss the popup and clear the flag. A user who is not logged
	            	// in is sent to the login screen instead of the link.
	            	if(!MyApplication.checkIsLogin())  //未登录
	            	{
						showLogin();						
		                popupWindow.dismiss();  
		                popWindowPresenting = false;
	            	}		                
	            	else
	            	{
		            	if(link != null)
		            		openWebUrl(link);
		                popupWindow.dismiss();  
		                popWindowPresenting = false;
	            	}		                
	            }  
	        });
	        
	        popupWindow.setFocusable(false); // touch outside does not dismiss popwindow
	        popupWindow.setOutsideTouchable(false);
	        
	        
	        // The size comes from the screen width using integer division. For example, a width of
	        // 1080 gives ww = 820 and hh = (820/3)*4 + 50 = 273*4 + 50 = 1142.
	        int ww = screenWidth - 260;
	        int hh = (ww/3)*4 + 50;
	        
	        popupWindow.setWidth( ww);
	        popupWindow.setHeight( hh);
	        
	        // Returning false lets every touch continue to the popup's own views. The interceptor
	        // only logs.
	        popupWindow.setTouchInterceptor(new OnTouchListener() {  
	            public boolean onTouch(View v, MotionEvent event) {  
	                Log.i("popwin", "onTouch : ");  
	                return false;  
	            }  
	        });
	        
	        // The whole activity window is made 70% opaque while the popup shows. The dismiss
	        // listener sets it back to fully opaque.
	        WindowManager.LayoutParams lp = getWindow().getAttributes();  
	        lp.alpha = 0.7f;  
	        getWindow().setAttributes(lp); 
	        			
	        popupWindow.setOnDismissListener(new OnDismissListener()
	        {
				public void onDismiss() 
				{
					WindowManager.LayoutParams lp = getWindow().getAttributes();  
					lp.alpha = 1f;  
					getWindow().setAttributes(lp); 				
				}
	        });

	        popupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Closes the popup if one was ever created and clears the presenting flag, so later promotions
	 * can show again.
	 */
	private void disMissPopWindow()
	{
		if(popupWindow != null)
		{
			popupWindow.dismiss();  
			popWindowPresenting = false;
		}
	}
	
	/**
	 * Opens the link in MainActivity with showType "commUrl". A URL without '?' is passed through
	 * getParampUrl, and one that contains '?' is used as is. The url must not be null, because
	 * contains is called on it.
	 */
	private void openWebUrl(String url) //打开广告链接
	{
		Intent it = new Intent(mContext, MainActivity.class);   						
		Bundle bundle =new Bundle();
		it.putExtras(bundle);
		it.putExtra("showType", "commUrl");	
		
		String signedUrl = url;
		if(!url.contains("?"))		//不包含?						
			signedUrl = MyApplication.getParampUrl(url);
				
		it.putExtra("url", signedUrl);	
		startActivity(it);
	}
	
	public static NavActivity   getActivityContext()
	{
		return   thisActivity;
	}
	
	private void showLogin()  //显示微信登录
	{
		Intent intent = new Intent(this, WelComeActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The positive button starts wxLogin, and the negative button only closes the dialog.
	 */
	private void showLoginDialog()  //显示微信登录
	{
        AlertDialog.Builder builer = new AlertDialog.Builder(this) ;  
        builer.setTitle("登录") ;  
        builer.setMessage("您还未登录，请登录！") ;   
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() 
        { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				wxLogin();
			}
        };
        builer.setPositiveButton("微信登录", clickListener);
        builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int whichButton) {   
            }  
        }); 

        AlertDialog dialog = builer.create() ;  
        dialog.show() ;  
	}
	
	/**
	 * The progress dialog is stored in the static field so dismissDlg can close it later.
	 * DBOpenHelper.clearRecord runs before login.sendAuth starts the authorisation.
	 */
	public void wxLogin() 
	{
		Log.i(TAG, " wxLogin");
		progressDialog = ProgressDialog.show(this, "", "正在启动微信授权登录...");
		progressDialog.setCancelable(true);
		DBOpenHelper dbHelper = new DBOpenHelper(this);
		dbHelper.clearRecord();
		login.sendAuth();
	}
	
	/**
	 * frMy exists only after tab 3 has been chosen at least once.
	 */
	public void reloadUserData() //重新加载用户数据
	{
		frMy.loadUserInfo();
	}

	/**
	 * Reloads user info if the personal fragment exists and returns to tab 0. In account state 2
	 * it then shows the same exit-only notice that onCreate shows.
	 */
	@Override
	public void onLoginOk() //登录成功
	{
		Log.d(TAG,"onLoginOk");
		if(frMy!= null)
			frMy.loadUserInfo();
		setChoiceItem(0);  //登录完成后，切换到标签0
		if(MyApplication.state==2)
		{
			AlertDialog.Builder builer = new AlertDialog.Builder(this) ;  
	        builer.setTitle("提示") ;  
	        builer.setMessage(MyApplication.bannedContent) ;   
	        builer.setCancelable(false);
	        builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
	        });
	        AlertDialog dialog = builer.create() ;  
	        dialog.show() ;  
		}
	}

	@Override
	public void onLoginFail() //登录失败
	{
		Toast.makeText(this, "登录失败", Toast.LENGTH_LONG).show();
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

	/**
	 * Every activity result is forwarded to the Tencent SDK together with mUIlistener.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Tencent.onActivityResultData(requestCode, resultCode, data, mUIlistener);
	}

	/**
	 * A permission result with this request code starts a new location fetch when the first two
	 * permissions were granted.
	 */
	private final int GPS_REQUEST_CODE = 10;
	MyLocationMgr myLocation;

	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) 
	{
		switch (requestCode) {
			case GPS_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) 
				{
					myLocation.getLocation();
				}				
				break;
			default:
				break;
		}
	}
 
	/**
	 * Reward time in milliseconds, compared with System.currentTimeMillis and saved under
	 * NEXT_RWD. 0 means it is not known yet.
	 */
	private long nextRewardTime = 0;  //下次奖励时间
	private final String NEXT_RWD = "nextreward";
	private final int MSG_REWARD = 2;
	private Timer tmReward;
	/**
	 * Tracks whether the disabled box icon is already set, so the countdown does not reload it on
	 * every tick.
	 */
	private boolean isGrayImg = false;
	private TimerTask rwdTask;
	
	/**
	 * Cancels any earlier timer and task, then schedules a new task every 1000 ms after a 500 ms
	 * delay. The task runs on the Timer thread, so it only posts MSG_REWARD, and rwdHandler
	 * changes the views on the main thread.
	 */
	private void setTimerTask()
	{
		 if(tmReward!=null)
			 tmReward.cancel(); 
		 tmReward = new Timer();     
	     if (rwdTask != null) 
	     {
	    	 rwdTask.cancel();  
	    	 rwdTask = null;
	     }
	     rwdTask = new TimerTask() {  
	         public void run() {  
	              Message message = new Message();      
	              message.what = MSG_REWARD;
	              rwdHandler.sendMessage(message);     
	         }  
	     };     
	     tmReward.schedule(rwdTask, 500, 1000);
	}	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(tmReward != null)
			tmReward.cancel();
	}
	 
	/**
	 * Each tick either shows the seconds left or switches the box back to its claim state and
	 * stops the timer. For example, nextRewardTime = now + 90500 shows
	 * Util.formatSecondToTimeStr(90). Once the time is reached, the label and icon reset and both
	 * the timer and the task are cancelled and set to null.
	 */
	private Handler rwdHandler = new Handler() 
	{
    	@Override
        public void handleMessage(Message msg) 
    	{
    		switch (msg.what) 
    		{
    			case MSG_REWARD:
    				long curr = System.currentTimeMillis();
            		if(nextRewardTime > curr )  //时段奖励未到
            		{
            			long sec = (nextRewardTime - curr)/1000;
            			navbtn_box.setText( Util.formatSecondToTimeStr(sec) + " ");  						
						if(!isGrayImg)
						{
							Drawable drawable = getResources().getDrawable(R.drawable.baoxiang_dis);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							navbtn_box.setCompoundDrawables(drawable, null, null, null); // 设置左图标
							isGrayImg = true;
						}
            		}
            		else
            		{
		    			navbtn_box.setText("领取     ");	    			
		    			Drawable drawable = getResources().getDrawable(R.drawable.baoxiang);
		    			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		    			navbtn_box.setCompoundDrawables(drawable, null, null, null); // 设置左图标
		    			isGrayImg = false;
		    			
		    			if(tmReward != null)
		    			{
		    				tmReward.cancel();
		    				tmReward = null;
		    			}		    			
		    			if(rwdTask != null)
		    			{
		    				rwdTask.cancel();
		    				rwdTask = null;
		    			}
            		}
    				break;
    		}
    		super.handleMessage(msg);
    	}	
	};
	
	/**
	 * Posts "activity/reward" and stores the returned next time plus 1000 ms, both in memory and
	 * in preferences, then restarts the countdown. isSilent is true for the startup call in
	 * initViews and false for a tap on the box; only non-silent calls play a sound, show a hint
	 * dialog or show a toast.
	 */
	private void getRewardTime(boolean isSilent)  //领取时段奖励
	{
		Map<String, Object> map = new HashMap<String, Object>();  
		OkHttpUtil.postDataWithParame("activity/reward", map, new OnPostCallBackListener() {			
			@Override
			public void OnPostCallBack(JSONObject jsonData, IOException e) throws JSONException 
			{
				if ( e == null ) 
				{	
					Log.d(TAG, "OnPostCallBack: " + jsonData.toString());
					// A failed reply without data only shows its message (to a tap). Otherwise
					// data, amount, next and next_stamp are read before status is checked, so a
					// reply without any of them throws JSONException.
					if(jsonData.getInt("status") < 0 && !jsonData.has("data"))
					{
						if(!isSilent)
							Toast.makeText(NavActivity.this,  jsonData.getString("msgContent"), Toast.LENGTH_LONG).show();
						return;
					}
					JSONObject data = jsonData.getJSONObject("data");   
					
					int amount = data.getInt("amount"); 
					// The hint is optional. When it is missing it stays empty, and no dialog is
					// shown.
					String hint = "";
					if(data.has("hint"))
						hint = data.getString("hint");
					String next = data.getString("next");
					
					nextRewardTime = data.getLong("next_stamp");
					nextRewardTime += 1000;
			 										
					SharedPreferencesUtil.saveData(thisActivity,NEXT_RWD,nextRewardTime);
					setTimerTask();
					
					if(!isSilent)
					{
						int status = jsonData.getInt("status");
						if (status >= 0)
						{
							// The coin sound plays only when the amount is positive and the
							// playSound setting equals "1".
							if(amount > 0 && MyApplication.playSound.equals("1"))
								SoundUtils.playSound(R.raw.gold);
							
							if(hint.length()>0)
							{
								Util.showMessageDialog(NavActivity.this, "时段奖励", hint);
							}
						}
						else 
						{
							Toast.makeText(NavActivity.this,  jsonData.getString("msgContent"), Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Log.d(TAG, "OnPostCallBack: " + e.getLocalizedMessage());
				}
			}
		});
	}
	
	/**
	 * Created on the main thread, so sendIncomeInfo can be called from any thread while
	 * showIncomeInfo still runs on the main thread.
	 */
	private Handler sHandler = new Handler() 
	{
	   	@Override
	    public void handleMessage(Message msg) 
	   	{
	   		switch (msg.what) 
	   		{
	   		case 1:
	   			String info = (String) msg.obj;
	   			showIncomeInfo(info);
	   			break;
	   		}
	   		super.handleMessage(msg);
	   	}
	};
	
	/**
	 * Lays a full-screen overlay with a GiftRainView over the window's decor view and shows the
	 * text as a toast. After 2 s it plays the coin sound and calls stopRainDely, and after 8 s it
	 * removes the overlay. It uses thisActivity, which must not be null.
	 */
	public void showIncomeInfo(String info)
	{
		final ViewGroup baseLayout = (ViewGroup)thisActivity.getWindow().getDecorView();
		final RelativeLayout relaLayout = new RelativeLayout(thisActivity);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		relaLayout.setLayoutParams(params);
		
		final GiftRainView rainView = new GiftRainView(thisActivity);
		rainView.setImages(R.drawable.ico_gold_money);
		
		LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		relaLayout.addView(rainView, lp2);
		
		baseLayout.addView(relaLayout);
		rainView.startRain();
		
		Toast.makeText(thisActivity, info, Toast.LENGTH_LONG).show();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				SoundUtils.playSound(R.raw.gold);
			}
	    }, 2000 );
		mHandler.postDelayed(new Runnable() {
			public void run() {
				rainView.stopRainDely();
			}
	    }, 2000 );
		mHandler.postDelayed(new Runnable() {
			public void run() {
				baseLayout.removeView(relaLayout);
			}
	    }, 8000 );
	}
	
	/**
	 * Wraps the text in a message with what 1, the only value sHandler handles.
	 */
	public void sendIncomeInfo(String info)
	{
		Message msg =new Message();  
	    msg.what = 1;  
	    msg.obj = info;
	    sHandler.sendMessage(msg);
	}
}
