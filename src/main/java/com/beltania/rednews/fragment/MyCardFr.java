/*
 * Shows the user's card image and lets them save it, send it to a chat session through the WX SDK,
 * or share the card file to a timeline screen. The image comes from ShareData.cardImg if it is
 * loaded, else from card.jpg in the card directory on external storage, else a progress dialog is
 * shown. Every onCreateView also asks ServerInterface for the card, and its callback dismisses the
 * dialog and shows ShareData.cardImg.
 */
package com.beltania.rednews.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.beltania.kuaibao.R;
import com.beltania.rednews.ServerInterface;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.Util;

import java.io.File;
import java.util.ArrayList;

public class MyCardFr extends Fragment {

	private View mView;
	/**
	 * Card directory on external storage; card.jpg inside it is the on-disk copy.
	 */
	private String cardPath;
	private ImageView iv;
    private  String TAG="MyCardFr";
	/**
	 * Static, so the server callback and onDestroy reach the same dialog; onDestroy nulls it.
	 */
	public static ProgressDialog progressDialog=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Widgets and listeners are set up once; the image loading below runs on each call.
		if(mView==null){
			mView=inflater.inflate(R.layout.activity_mycard, container, false);
    	  
    	  RelativeLayout navLayout=(RelativeLayout)mView.findViewById(R.id.mycard_nav_layout);
          navLayout.setVisibility(View.GONE);
         
           cardPath=Environment.getExternalStorageDirectory().getPath();//sdcard路径
           cardPath+="/youwen/card";
           
      	  iv = (ImageView)mView.findViewById(R.id.mycard_imageview);
      	  iv.setScaleType(ImageView.ScaleType.FIT_XY);
      	  
      		File file = new File(cardPath);
    		// mkdirs failure is not handled here; success is only logged.
    		if (!file.exists()) {
    			file.mkdirs();
    			if( file.exists()){
    			  	Log.d("MycardFr","create card dir ok!");
    			}
    		}
    		ImageButton btnSave=(ImageButton)mView.findViewById(R.id.mycard_btnSave);
    		btnSave.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				Util.saveImageToAlbum(ShareData.cardImg,getActivity());
    			}
    		});
    		
    	    //分享给好友
    		ImageButton btnShareFrend=(ImageButton)mView.findViewById(R.id.mycard_btnSend);
    		btnShareFrend.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				ShareImageToWeixin();
    			}
    		});
    	    //分享到朋友圈
    		ImageButton btnTimeline=(ImageButton)mView.findViewById(R.id.mycard_btnTimeline);
    		btnTimeline.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				shareToTimeLine();
    			}
    		});
		}

		//加载卡片中  
		File cardFile = new File(cardPath+"/card.jpg");
		if(ShareData.cardImg!=null){
			iv.setImageBitmap(ShareData.cardImg);
		}else{
			if(cardFile.exists()){
				iv.setImageURI(Uri.fromFile(cardFile));
			}else{
				// Cancelable, so the user can close it before the card arrives.
				progressDialog=ProgressDialog.show(getActivity(), "", "正在加载...");
        		progressDialog.setCancelable(true);
			}
		}
		// Requested even when an image is already shown, so the callback replaces it with whatever
		// ShareData.cardImg holds then.
		ServerInterface.getMyCardImages(getActivity(), new ServerInterface.CardImageListener() {
			
			@Override
			public void onCardImageOk() {
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				iv.setImageBitmap(ShareData.cardImg);
			}
		});
		return mView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 页面销毁时关闭加载框，不再持有已销毁的页面
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}

    //微信分享
  	private void ShareImageToWeixin() {
  	  	// Sends ShareData.cardImg; until it is loaded the user is asked to try again later.
  	  	Bitmap bmp = ShareData.cardImg;
  	  	if (bmp == null) {
  	  		Toast.makeText(getActivity(), "正在加载图片，请稍后再试！", Toast.LENGTH_SHORT).show();
  	  		return;
  	  	}
  		  WXImageObject imgObj = new WXImageObject(bmp);
  		  WXMediaMessage msg = new WXMediaMessage();
  		  msg.mediaObject = imgObj;
  		  msg.title="免费加入红包阅读计划，千万阅读奖赏等你拿！";


  		  //设置缩略图
  		  int imgW=bmp.getWidth();
  		int imgH=bmp.getHeight();
  		// Thumbnail is 120 px wide with the aspect ratio kept: 600x900 gives 120x180; multiplying
  		// before dividing keeps integer precision.
  		int newH=imgH*120/imgW;
  		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, newH, true);
  		  msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
  		
  		  SendMessageToWX.Req req = new SendMessageToWX.Req();
  		   // The type plus the current milliseconds tells one request apart from the next.
  		   req.transaction = buildTransaction("img");
  		   req.message = msg;
  		   req.scene = SendMessageToWX.Req.WXSceneSession;//发送到会话
  		   MyApplication.WXapi.sendReq(req);
  	}
  	/**
  	 * Sends an explicit SEND_MULTIPLE intent to the timeline screen of the package named in the
  	 * component, attaching card.jpg from disk rather than the in-memory bitmap; if that activity
  	 * is absent, the user is asked to install the app.
  	 */
  	private void shareToTimeLine() {
  		Intent intent = new Intent();
  		ComponentName comp = new ComponentName("com.tencent.mm",
  		"com.tencent.mm.ui.tools.ShareToTimeLineUI");
  		intent.setComponent(comp);
  		intent.setAction("android.intent.action.SEND_MULTIPLE");
  		intent.setType("image/*");
  		intent.putExtra("Kdescription", "免费加入有文共赏计划，千万阅读奖赏等你拿！");
  		//设置图片
  		ArrayList<Uri> imageUris = new ArrayList<Uri>();
  		// Rebuilt locally; it gives the same directory as the field.
  		String cardPath=Environment.getExternalStorageDirectory().getPath();//sdcard路径
       	cardPath+="/youwen/card";
  		File file = new File(cardPath+"/card.jpg");
  		Uri u=Uri.fromFile(file);
    	imageUris.add(u);
    	
  		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
  		try {
  			startActivity(intent);
  		} catch (ActivityNotFoundException e) {
  			Toast.makeText(getActivity(), "请先安装微信！", Toast.LENGTH_LONG).show();
  		}
  	    }
  	
  	/**
  	 * A null type yields the milliseconds alone.
  	 */
  	private String buildTransaction(final String type) {
  		return (type == null) ? String.valueOf(System.currentTimeMillis())
  		: type + System.currentTimeMillis();
  	}
}
