/*
 * Builds a paged banner of four tiles, each an icon with a label, and fills this pane with it.
 * Taps on a tile icon are sent to an action chosen by comparing its label text. The first two
 * tiles share a web page to the messaging app through its SDK, in either a chat or the timeline.
 * The third opens OrderPayActivity, and the fourth copies a fixed support number to the clipboard.
 * The SDK handle is created once in the constructor and reused by every share.
 */
package com.elralio.nfdc;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elralio.nfdc.base.LoopBean;
import com.elralio.nfdc.utils.Util;
import com.elralio.nfdc.view.LinearPane;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zhengsr.viewpagerlib.anim.MzTransformer;
import com.zhengsr.viewpagerlib.bean.PageBean;
import com.zhengsr.viewpagerlib.callback.PageHelperListener;
import com.zhengsr.viewpagerlib.indicator.ZoomIndicator;
import com.zhengsr.viewpagerlib.view.BannerViewPager;

import java.util.ArrayList;
import java.util.List;

public class LoopPanel extends LinearPane {
	private BannerViewPager mBannerCountViewPager;
	private View  mainview;
	/**
	 * RESID and TEXT are paired by index. The loop runs over TEXT.length, so RESID needs at
	 * least as many entries.
	 */
	private static final int[] RESID={R.mipmap.loop31,R.mipmap.loop41,R.mipmap.loop4,R.mipmap.loop3};
	private static final String[] TEXT={"微信分享","朋友圈分享","微信支付","联系客服"};
	private int mTargetScene=0;
	private IWXAPI api;
	private static final int THUMB_SIZE = 150;
	public LoopPanel(Context context) {
		super(context);
		api=WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID",false);
		mainview=LayoutInflater.from(context).inflate(R.layout.activity_loop_panel,null);
		mBannerCountViewPager=mainview.findViewById(R.id.loop_viewpager);
		ZoomIndicator indicator=mainview.findViewById(R.id.bottom_scale_layout);
		List<LoopBean> data=new ArrayList<>();
		// Each LoopBean takes its icon and label from the same index, and the order of TEXT sets
		// the order of the pages.
		for(int i=0;i<TEXT.length;i++) {
			LoopBean lb=new LoopBean();
			lb.res=RESID[i];
			lb.text=TEXT[i];
			data.add(lb);
		}
		PageBean pageBean = new PageBean.Builder<LoopBean>()
				.setDataObjects(data)
				.setIndicator(indicator)
				.builder();
		mBannerCountViewPager.setPageTransformer(false,new MzTransformer());
		mBannerCountViewPager.setPageListener(pageBean, R.layout.loop_layout,new PageHelperListener<LoopBean>() {
			@Override
			public void getItemView(View view, final LoopBean data) {
				ImageView img=view.findViewById(R.id.loop_icon);
				img.setImageResource(data.res);
				TextView tx=view.findViewById(R.id.loop_text);
				tx.setText(data.text);
				// Dispatch compares the label text, so renaming an entry in TEXT without changing
				// these branches sends that tile to the final clipboard branch.
				img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(data.text.equals("朋友圈分享")) WeChatShare(1);
						else if(data.text.equals("微信分享")) WeChatShare(0);
						else if(data.text.equals("微信支付")){
							Intent intent=new Intent(getContext(),OrderPayActivity.class);
							context.startActivity(intent);
						}
						else {
							ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText("12345678");
							Toast.makeText(context, "已复制客服QQ到系统剪贴板", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		fill(mainview);
	}

	private void WeChatShare(int shareTo){
		// 0 selects a one-to-one chat. Any other value selects the timeline.
		if (shareTo == 0) {
			mTargetScene = SendMessageToWX.Req.WXSceneSession;
		} else {
			mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
		}
		// The link, title and description come from string resources, so the shared content can be
		// changed without touching this code.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getResources().getString(R.string.msg_webpageUrl);
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getResources().getString(R.string.msg_title);
		msg.description = getResources().getString(R.string.msg_description);
		//这里替换一张自己工程里的图片资源
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		// The launcher icon is scaled to 150x150. The full-size decode is recycled right after,
		// because only the scaled copy is used.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
		thumb.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = mTargetScene;
		api.sendReq(req);
	}
	private String buildTransaction(final String type) {
		// Tags each request with the type followed by the current milliseconds, for example
		// "webpage" plus the time, so requests made in different milliseconds get distinct
		// transaction ids.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
