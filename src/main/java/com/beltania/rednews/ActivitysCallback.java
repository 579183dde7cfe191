/*
 * Handles the result of loading activity info for NavActivity. It stores the result on the
 * activity, picks the message button icon by comparing the server bulletin id with the one saved
 * in shared preferences, and optionally shows a small clickable image. It may also show a popup or
 * text activity whose display count is capped per activity id by a counter in shared preferences.
 * A load failure only shows a network toast.
 */
package com.beltania.rednews;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.bean.ActivitysInfo;
import com.beltania.rednews.listener.CallBack;
import com.beltania.rednews.utils.OneClickUtil;
import com.beltania.rednews.utils.SharedPreferencesUtil;

class ActivitysCallback implements CallBack<ActivitysInfo> {
    private final NavActivity navActivity;

    ActivitysCallback(NavActivity navActivity) {
        this.navActivity = navActivity;
    }

    @Override
    public void loadSuc(ActivitysInfo mActivitysInfo) {
        // Stored even when null or with a negative status, so NavActivity always holds the latest
        // result.
        navActivity.mActivitysInfo = mActivitysInfo;
        if (mActivitysInfo == null || mActivitysInfo.getStatus() < 0) {
            return;
        }
        Drawable drawable = navActivity.getResources().getDrawable(R.drawable.icon_msg);
        // The default -1 means no bulletin id has been saved. For example, saved 5 and server 7
        // gives icon_msg1; server 5, or server 0, keeps icon_msg.
        Integer bulletinId = (Integer) SharedPreferencesUtil.getData(NavActivity.thisActivity, "bulletinId", -1);
        if (navActivity.mActivitysInfo.getData().getBulletinId() > 0 && navActivity.mActivitysInfo.getData().getBulletinId() != bulletinId) {
            drawable = navActivity.getResources().getDrawable(R.drawable.icon_msg1);
        }
        // setCompoundDrawables uses the drawable's bounds, so they must be set first or the icon
        // would not be sized.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        navActivity.mBtnRight.setCompoundDrawables(null, null, drawable, null);
        if (mActivitysInfo.getData().getDisplay()) {
            navActivity.smallActivityTag = 1;
            navActivity.mNavSmallImg.setVisibility(View.VISIBLE);
            Glide.with(navActivity).load(mActivitysInfo.getData().getPicUrl()).into(navActivity.mNavSmallImg);
            navActivity.mNavSmallImg.setOnClickListener(v -> {
                // When check returns true the click is ignored.
                if (OneClickUtil.check()) {
                    return;
                }
                // With no openId the user is sent to login instead of the link.
                if (TextUtils.isEmpty(MyApplication.openId)) {
                    navActivity.showLogin();
                    return;
                }
                navActivity.openWebUrl(mActivitysInfo.getData().getLinkUrl());
            });
        }
        ActivitysInfo.DataBean.ActivityBean activity = mActivitysInfo.getData().getActivity();
        if (activity != null) {
            int alcertCount = activity.getAlcertCount();
            //  alcertCount 为-1时表示 alert 为无限个
            if (alcertCount == -1) {
                // A picture takes priority over text; if both are empty nothing is shown.
                if (!TextUtils.isEmpty(activity.getPicUrl())) {
                    navActivity.showPopupWindow(activity.getPicUrl(), activity.getLinkUrl(), activity.getCloseType());
                } else if (!TextUtils.isEmpty(activity.getDescribe())) {
                    navActivity.showTextActivity(activity.getDescribe(), activity.getLinkUrl(), activity.getCloseType());
                }

            } else {
                // Each activity id gets its own counter key in shared preferences.
                String alertid = "alertid" + activity.getId();
                Integer alcertNum = (Integer) SharedPreferencesUtil.getData(navActivity, alertid, 0);
                // For example, with alcertCount 3 and a stored count of 2, the count is saved as 3
                // and the alert shows. On the next load 3 < 3 fails and nothing shows. The count
                // is raised even when neither picture nor text is present.
                if (alcertNum < alcertCount) {
                    Integer alcertNumNew = new Integer(new Integer(alcertNum + 1));
                    SharedPreferencesUtil.saveData(navActivity, alertid, alcertNumNew);
                    if (!TextUtils.isEmpty(activity.getPicUrl())) {
                        navActivity.showPopupWindow(activity.getPicUrl(), activity.getLinkUrl(), activity.getCloseType());
                    } else if (!TextUtils.isEmpty(activity.getDescribe())) {
                        navActivity.showTextActivity(activity.getDescribe(), activity.getLinkUrl(), activity.getCloseType());
                    }
                }
            }
        }
    }

    @Override
    public void loadFail(String data) {
        // Any failure, whatever its data, only shows this toast.
        navActivity.toastS("请检查网络后，重试");
    }
}
