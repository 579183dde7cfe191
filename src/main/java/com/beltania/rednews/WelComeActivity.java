/*
 * Full-screen welcome screen with a back button, links to the agreement and privacy pages, and
 * WeChat login. Both link buttons open MainActivity with showType commUrl and a page URL built
 * from Constants.BASE_URL. The login button hands off to NavActivity's wxLogin and closes this
 * screen. A static thisActivity reference lets other code close the screen through doFinish, and
 * the static progressDialog can be closed through dismissDlg.
 */
package com.beltania.rednews;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.beltania.kuaibao.R;
import com.beltania.kuaibao.db.DBOpenHelper;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.SharedPreferencesUtil;

public class WelComeActivity extends BaseActivity {
	
	private static final String WEIXIN_SCOPE = "snsapi_userinfo";
	private static final String WEIXIN_STATE = "login_state";
    public static final String TYPE = "type";
    public static final String CODE = "code";
	private GestureDetector gestureDetector = null;
	private ViewPager imgPager;
	private ViewFlipper viewFlipper;
	private ImageButton btnWxlogin;
	private DBOpenHelper dbHelper;
	private String inviteId;
	/**
	 * Set in onCreate; the login click uses it as the toast context, and doFinish clears it.
	 */
	static WelComeActivity thisActivity;
	public static ProgressDialog progressDialog;
	long lastTapTime;
	int tapCount;
    private int type = -1;
	private boolean isLogin;
    protected static final String TAG = "WelComeActivity";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		setContentView(R.layout.activity_welcome);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Button btnBack = (Button)findViewById(R.id.welcome_navbtn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView btnAgree = (TextView)findViewById(R.id.welcome_btn_agreement);
		btnAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(WelComeActivity.this, MainActivity.class);
				it.putExtra("showType", "commUrl");
				// BASE_URL is read at click time, so the link follows whatever server address
				// SplashActivity has set.
				it.putExtra("url", Constants.BASE_URL + "agreement.html");
				startActivity(it);
			}
		});
		TextView btnPrivacy = (TextView)findViewById(R.id.welcome_btn_privacy);
		btnPrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(WelComeActivity.this, MainActivity.class);
				it.putExtra("showType", "commUrl");
				it.putExtra("url", Constants.BASE_URL + "privacy.html");
				startActivity(it);
			}
		});
		 
	    btnWxlogin = (ImageButton)findViewById(R.id.welcome_btnWxLogin);
	    btnWxlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the WeChat app installed, only a toast shows and the screen stays open.
				if(!MyApplication.WXapi.isWXAppInstalled()) {
					Toast.makeText(thisActivity, "请先安装微信！", Toast.LENGTH_LONG).show();
				} else {
					System.out.println("wxLoginbtnClicked");
					// Login continues in NavActivity through its static accessor, so this screen
					// finishes right after handing off.
					NavActivity.getActivityContext().wxLogin();
					finish();
				}
			}
		});
	}

	public void ShowMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	public void ShowNavActivity() {
		Intent intent = new Intent(this, NavActivity.class);
		startActivity(intent);
	}

	/**
	 * Setting thisActivity to null makes a second call do nothing and drops the static hold on the
	 * finished activity.
	 */
	public static void doFinish() {
		if (thisActivity != null) {
			thisActivity.finish();
			thisActivity = null;
		}
	}
	
	 public static void dismissDlg() {
          if(progressDialog != null){
        	  progressDialog.dismiss();
          }
     }

    /**
     * Same rule as SplashActivity.checkInviteId: a saved source yields "", and otherwise the
     * trimmed first clipboard text is kept only when it starts with TG_.
     */
    private String checkInviteId(){
		String strInviteId = "";
    	String sourceStr = (String)SharedPreferencesUtil.getData(thisActivity, "source", "");
		Log.d("WelComeActivity", "checkInviteId: sourceStr:" + sourceStr);
    	if(sourceStr.length() > 0 && !sourceStr.equals("null")) {
			Log.d("WelComeActivity", "checkInviteId: has source ,return empty ");
    	} else {
			if (Build.VERSION.SDK_INT > 11) {
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);// 获取剪贴板管理器
				if (clipboardManager.hasPrimaryClip()) {
					ClipData cd = clipboardManager.getPrimaryClip();
					ClipData.Item item = cd.getItemAt(0);
					strInviteId = item.getText().toString().trim();
				}
			} else {
				android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (c.hasText()) {
					strInviteId = c.getText().toString().trim();
				}
			}
			if (strInviteId.startsWith("TG_")) {

			} else {
				strInviteId = "";
			}
    	}

    	return strInviteId;
    }
}
