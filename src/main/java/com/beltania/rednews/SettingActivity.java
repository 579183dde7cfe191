/*
 * Builds the settings screen: avatar and version display, agreement and about pages opened through
 * MainActivity, a server check for a newer app version, sound and push switches, logout, and a
 * server environment chooser reached by rapid taps on the title. Each switch updates a
 * MyApplication static field first and then persists it, so other screens see the change at once.
 * Logout resets the user fields, clears stored preferences and local records, and has NavActivity
 * reload before this screen closes. While a CheckVersion popup is presenting, dispatchTouchEvent
 * swallows every touch.
 */
package com.beltania.rednews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.cache.ImageLoader;
import com.beltania.rednews.update.CheckVersion;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.OkHttpUtil;
import com.beltania.rednews.util.SharedPreferencesUtil;
import com.beltania.rednews.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
	private String TAG = "SettingActivity";
	/**
	 * Points at the most recently created instance, set in onCreate.
	 */
	static SettingActivity thisActivity;
	private ImageLoader mImageLoader;
	/**
	 * Created only when the server offers an update; dispatchTouchEvent reads its
	 * popWindowPresenting flag.
	 */
	CheckVersion checkVer;
	/**
	 * The inflated root, kept so it can be handed to CheckVersion when an update is offered.
	 */
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// 定义资源文件来显示界面

		View view = LayoutInflater.from(this).inflate(R.layout.activity_setting,
				null);
		mView = view;
		setContentView(view);
		
		mImageLoader = new ImageLoader(this);

		Button btnBack = (Button) findViewById(R.id.setting_navbtn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageView ivHead = (ImageView) findViewById(R.id.setting_bind_iv_head);
		mImageLoader.DisplayImage(MyApplication.headImageUrl, ivHead, false);

		RelativeLayout btnProtocal = (RelativeLayout) findViewById(R.id.setting_layout_protocol);
		btnProtocal.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The agreement and about rows both reuse MainActivity with showType "commUrl" and
				// a page under Constants.BASE_URL.
				Intent it = new Intent(SettingActivity.this,
						MainActivity.class);
				it.putExtra("showType", "commUrl");
				it.putExtra("url", Constants.BASE_URL + "agreement.html");
				startActivity(it);
			}
		});

		RelativeLayout btnAbout = (RelativeLayout) findViewById(R.id.setting_layout_about);
		btnAbout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent it = new Intent(SettingActivity.this,
						MainActivity.class);
				it.putExtra("showType", "commUrl");
				it.putExtra("url", Constants.BASE_URL + "about.html");
				startActivity(it);
			}
		});
		TextView tvVersion = (TextView) findViewById(R.id.setting_version_tv);
		// If the version name cannot be read, the text view keeps its layout default.
		try {
			tvVersion.setText(Util.getVersionName(this));
		} catch (Exception e) {
			e.printStackTrace();
		}

		RelativeLayout btnVersion = (RelativeLayout) findViewById(R.id.setting_layout_version);
		btnVersion.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Map<String, Object> map = new HashMap<String, Object>();
				// unionid is sent only when non-empty; type is always "2".
				if (MyApplication.unionid.length() > 0) {
					map.put("unionid", MyApplication.unionid);
				}
				map.put("type", "2");
				OkHttpUtil.postDataWithParame("sys/config", map,
						new OkHttpUtil.OnPostCallBackListener() {

							@Override
							public void OnPostCallBack(JSONObject jsonData,
									IOException e) throws JSONException {
								if (e == null) {
									Log.d(TAG,
											"OnPostCallBack: "
													+ jsonData.toString());
									// A non-zero status shows the server's msgContent as a toast.
									if (jsonData.getInt("status") == 0) {
										JSONObject data = jsonData
												.getJSONObject("data");
										// upgradeVersions 0 shows the up-to-date toast; any
										// positive value starts CheckVersion, where 2 passes true
										// as the third downloadApk argument and 1 passes false.
										int updateFlag = data
												.getInt("upgradeVersions");
										if (updateFlag > 0) {
											String description = data
													.getString("description");
											String url = data.getString("url");
											checkVer = new CheckVersion(SettingActivity.this,mView);
											checkVer.downloadApk(url,description, updateFlag==2,true);
										}else{
											Toast.makeText(SettingActivity.this,
										    		"已经是最新版本,不需要更新", Toast.LENGTH_LONG)
										    		.show();
										}
									} else {
										Toast.makeText(SettingActivity.this,
												jsonData.getString("msgContent"),
												Toast.LENGTH_LONG).show();
									}
								} else {
									// Network errors are only logged; the user sees nothing.
									Log.d(TAG,
											"OnPostCallBack: "
													+ e.getLocalizedMessage());
								}

							}
						});

			}
		});

		Switch swSound = (Switch) findViewById(R.id.setting_sound_switch);
		// Flags are stored as the strings "1" and "0"; the switch is checked only for exactly "1".
		swSound.setChecked(MyApplication.playSound.equals("1"));
		swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				MyApplication.playSound = isChecked?"1":"0";
				SharedPreferencesUtil.saveData(SettingActivity.this, "playSound", MyApplication.playSound);
			}
		});
		
		Switch swPush = (Switch) findViewById(R.id.setting_push_switch);
		swPush.setChecked(MyApplication.pushEnable.equals("1"));
		swPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning push on registers DemoIntentService with PushManager; turning it off
				// stops the push service, and the new flag is then saved under "pushEnable".
				if(isChecked){
					PushManager.getInstance().registerPushIntentService(getApplicationContext(), DemoIntentService.class);
				}else{
					PushManager.getInstance().stopService(getApplicationContext());
				}
				MyApplication.pushEnable = isChecked?"1":"0";
				SharedPreferencesUtil.saveData(SettingActivity.this, "pushEnable", MyApplication.pushEnable);
			}
		});
		
		Button btnLogout = (Button) findViewById(R.id.setting_btn_login_out);
		btnLogout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builer = new AlertDialog.Builder(SettingActivity.this);
				builer.setTitle("");
				builer.setMessage("是否退出登录?");
				builer.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Fields are reset to logged-out defaults before storage is
								// cleared, so anything reading them during the reload below sees
								// the reset values.
								MyApplication.openId = "";
								MyApplication.amount = "0.00";
								MyApplication.gold = 0;
								MyApplication.sumIntegral = 0;
								MyApplication.bulletinId = 0;
								MyApplication.nickName = "未登录";
								MyApplication.userNo = 0;
								SharedPreferences SP = getSharedPreferences(
										"shared_file", MODE_PRIVATE);
								MyApplication.dbHelper.clearRecord();
								SharedPreferences.Editor edit = SP.edit();
								// Clears every key in "shared_file", not just login data.
								edit.clear();
								edit.commit();
								dialog.dismiss();
								// Runs before finish so the navigation screen already shows the
								// logged-out state when this screen closes.
								NavActivity.thisActivity.reloadUserData();
								finish();
							}
						});
				builer.setNegativeButton("取消", null);
				AlertDialog dialog = builer.create();
				dialog.show();

			}
		});
		
		TextView nav_title = (TextView) view.findViewById(R.id.setting_tv_nav_title);
		nav_title.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// lastTapTime starts at 0, so the first tap always resets the count; each tap
				// within 500 ms of the previous adds one, and a slower tap starts over at 0.
				if (System.currentTimeMillis() - lastTapTime > 500) {
					tapCount = 0;
					Log.d("OfflineFragment", "tapCount:"+0);
				} else {
					tapCount++;
					Log.d("OfflineFragment", "tapCount:"+tapCount);
				}
				lastTapTime = System.currentTimeMillis();

				// Because the first tap counts as 0, eleven taps each under 500 ms apart reach 10;
				// the count is then reset, so reopening needs a full new sequence.
				if (tapCount >= 10) {
					tapCount = 0;
					System.out.println("btnMobLogin Clicked");
					AlertDialog.Builder builer = new AlertDialog.Builder(SettingActivity.this);
					builer.setTitle("系统设置");
					builer.setCancelable(false);
					String msgStr = "当前环境为 ";
					// Defaults to "server"; any other stored value is shown as the test
					// environment.
					String server_type = (String) SharedPreferencesUtil
							.getData(getApplicationContext(), "server_type",
									"server");
					if (server_type.equals("server")) {
						msgStr += "正式环境";
					} else {
						msgStr += "测试环境";
					}
					msgStr += ",请选择服务器.";
					builer.setMessage(msgStr);
					builer.setPositiveButton("正式环境",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Both choices only save server_type; nothing here changes the
									// running connection, so the toast asks the user to restart
									// the process.
									SharedPreferencesUtil.saveData(
											getApplicationContext(),
											"server_type", "server");
									Toast.makeText(SettingActivity.this,
											"切换到正式环境,请杀掉进程重启App",
											Toast.LENGTH_LONG).show();
								}
							});
					builer.setNegativeButton("测试环境",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The test choice stores "local", which the message check
									// above treats as the test environment.
									SharedPreferencesUtil.saveData(
											getApplicationContext(),
											"server_type", "local");
									Toast.makeText(SettingActivity.this,
											"切换本地环境,请杀掉进程重启App",
											Toast.LENGTH_LONG).show();
								}
							});
					builer.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builer.create();
					dialog.show();

				}
			}
		});
	}

	private long lastTapTime; // 上次的响应时间
	private int tapCount; // 记录响应的次数
	
	/**
	 * While the popup is presenting, returning false without calling super stops every view in
	 * this activity from receiving touches; normal dispatch resumes once the flag clears.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//禁止更新点击其他控件时，出现提示的PopupWindow
		if (checkVer != null && checkVer.popWindowPresenting){
			return false;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
}
