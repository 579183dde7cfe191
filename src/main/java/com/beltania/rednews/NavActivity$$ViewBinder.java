/*
 * Connects NavActivity's layout views to its fields by resource id and routes clicks on nav_tixian
 * to target.nav_tixian. bind must run before code touches these fields, and unbind clears the same
 * fields afterwards. findRequiredView fails with the given description when a view is missing, so
 * each description names the field it was looking up.
 */
package com.beltania.rednews;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.beltania.kuaibao.R;

public class NavActivity$$ViewBinder<T extends NavActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup, since each view is only needed until its field is
        // assigned.
        View view;
        view = finder.findRequiredView(source, R.id.layout_splash, "field 'layout_splash'");
        // layout_splash is declared as a plain View, so no cast is needed.
        target.layout_splash = view;
        view = finder.findRequiredView(source, R.id.bottom_bar, "field 'mBottomBar'");
        // castView converts the found view to the field's declared type; the description names the
        // field if the cast fails.
        target.mBottomBar = finder.castView(view, R.id.bottom_bar, "field 'mBottomBar'");
        view = finder.findRequiredView(source, R.id.btn_navbtn_box, "field 'mNavbtnBox'");
        target.mNavbtnBox = finder.castView(view, R.id.btn_navbtn_box, "field 'mNavbtnBox'");
        view = finder.findRequiredView(source, R.id.tv_title, "field 'mTitle'");
        target.mTitle = finder.castView(view, R.id.tv_title, "field 'mTitle'");
        view = finder.findRequiredView(source, R.id.btn_right, "field 'mBtnRight'");
        target.mBtnRight = finder.castView(view, R.id.btn_right, "field 'mBtnRight'");
        view = finder.findRequiredView(source, R.id.tv_right, "field 'mTvRight'");
        target.mTvRight = finder.castView(view, R.id.tv_right, "field 'mTvRight'");
        view = finder.findRequiredView(source, R.id.nav_small_img, "field 'mNavSmallImg'");
        target.mNavSmallImg = finder.castView(view, R.id.nav_small_img, "field 'mNavSmallImg'");
        view = finder.findRequiredView(source, R.id.rl_reward, "field 'mRlReward'");
        target.mRlReward = finder.castView(view, R.id.rl_reward, "field 'mRlReward'");
        view = finder.findRequiredView(source, R.id.tv_reward_time, "field 'mTvRewardTime'");
        target.mTvRewardTime = finder.castView(view, R.id.tv_reward_time, "field 'mTvRewardTime'");
        view = finder.findRequiredView(source, R.id.iv_receive, "field 'mIvRewardImg'");
        target.mIvRewardImg = finder.castView(view, R.id.iv_receive, "field 'mIvRewardImg'");
        view = finder.findRequiredView(source, R.id.tv_receive, "field 'mTvRewardText'");
        target.mTvRewardText = finder.castView(view, R.id.tv_receive, "field 'mTvRewardText'");
        // The description names both the field and the method, because the view is needed for the
        // binding and for the click handler.
        view = finder.findRequiredView(source, R.id.nav_tixian, "field 'nav_tixian' and method 'nav_tixian'");
        target.nav_tixian = finder.castView(view, R.id.nav_tixian, "field 'nav_tixian'");
        // DebouncingOnClickListener collapses rapid repeated clicks so nav_tixian runs once per
        // burst.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.nav_tixian();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Every field set in bind is nulled so the target no longer holds its views; the click
        // listener stays attached to the view itself.
        target.layout_splash = null;
        target.mBottomBar = null;
        target.mNavbtnBox = null;
        target.mTitle = null;
        target.mBtnRight = null;
        target.mTvRight = null;
        target.mNavSmallImg = null;
        target.mRlReward = null;
        target.mTvRewardTime = null;
        target.mIvRewardImg = null;
        target.mTvRewardText = null;
        target.nav_tixian = null;
    }
}
