package com.beltania.rednews;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * 我的自定义名片页面
 *
 */
public class MyCardActivity extends BaseActivity{
	private ImageView iv;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycard);
		iv=(ImageView) findViewById(R.id.mycard_imageview);
		// Shows the card last built by ServerInterface; if none has been built yet this is null
		// and the view stays empty.
		iv.setImageBitmap(ShareData.cardImg);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		
		Button btnBack=(Button) findViewById(R.id.mycard_navbtn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				MyCardActivity.this.finish();
			}
		});
		
		ImageButton btnSave=(ImageButton) findViewById(R.id.mycard_btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Util.saveImageToAlbum(ShareData.cardImg,MyCardActivity.this);
			}
		});
		
		ImageButton btnShareFrend=(ImageButton) findViewById(R.id.mycard_btnSend);
		btnShareFrend.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				ShareImageToWeixin();
			}
		});
		
		ImageButton btnTimeline=(ImageButton) findViewById(R.id.mycard_btnTimeline);
		btnTimeline.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				shareToTimeLine();
			}
		});
	}

	//分享图片给微信好友
	private void ShareImageToWeixin()
	{
		Bitmap bmp = ShareData.cardImg;
		if (bmp == null) {
			Toast.makeText(this, "正在加载图片，请稍后再试！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		WXImageObject imgObj = new WXImageObject(bmp);
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.title = "免费加入红包阅读计划，千万阅读奖赏等你拿！";
		
		int imgW = bmp.getWidth();
		int imgH = bmp.getHeight();
		
		// Thumbnail width is fixed at 120 px and the height keeps the aspect ratio, e.g. 600x900
		// gives 120x180. Integer division truncates, and a zero width throws.
		int newH = 120 * imgH / imgW;
		
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, newH, true);
		
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  // 设置缩略图

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// WXSceneSession sends to a single chat rather than the timeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;  
		MyApplication.WXapi.sendReq(req);
	}
	
	private void shareToTimeLine(){
		Intent intent = new Intent();
		// Opens WeChat's timeline share screen directly by component name; without WeChat the user
		// is asked to install it.
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putExtra("Kdescription", "免费加入人人快报计划，千万阅读奖赏等你拿！");
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		// Shares the saved file rather than the in-memory bitmap, so MainActivity.cardPath must
		// name the directory where MainActivity or WebFr writes card.jpg (both set it).
		File file = new File(MainActivity.cardPath + "/card.jpg");
		imageUris.add(Uri.fromFile(file)); 
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "请先安装微信！", Toast.LENGTH_LONG).show();
		}
	}
	
	private String buildTransaction(final String type) {
		// The current millisecond time makes the id differ per call, e.g. "img" followed by the
		// millis; a null type yields the bare number.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
