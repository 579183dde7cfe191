/*
 * A Glide target that shares a loaded bitmap to the WeChat timeline share screen. The bitmap is
 * saved as jsshare.jpg under NavActivity.cardPath, turned into a URI through FileProvider7Utils,
 * and sent with an explicit ACTION_SEND intent. If that screen cannot be started, a toast asks the
 * user to install WeChat.
 */
package com.beltania.rednews;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.beltania.rednews.utils.FileProvider7Utils;

import java.io.File;

class ShareImageTarget extends SimpleTarget<Bitmap> {
    private final NavActivity navActivity;

    ShareImageTarget(NavActivity navActivity) {
        super();
        this.navActivity = navActivity;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
        //分享到朋友圈
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The explicit component means startActivity throws ActivityNotFoundException when WeChat
        // is not installed: caught below.
        shareIntent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        shareIntent.setType("image/*");
        // A null bitmap falls back to navActivity.getImage() as the shared stream.
        if (bitmap == null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, navActivity.getImage());
        } else {
            String jsshare_d = NavActivity.cardPath;
            // The same file path is used for every share.
            String jsshare_f = jsshare_d + "/jsshare.jpg";
            navActivity.SaveImage(bitmap, jsshare_f);
            File file = new File(jsshare_f);
            Uri imageUri = FileProvider7Utils.getUriForFile(navActivity, file);
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    imageUri);
        }
        try {
            navActivity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(navActivity, "请先安装微信！", Toast.LENGTH_LONG).show();
        }
    }
}
