/*
 * Refreshes the licence at startup, then routes to the main screen or to registration. The user
 * name, organisation, device id and phone fields come from stored preferences. IsUpdate decides
 * whether a refresh is due and, if not, sends the user to RegisterActivity. Otherwise
 * updateAuthorize sends a ChLicence request, and the answer arrives in afterResponse. A valid
 * licence there is written to a file, its details are stored back into preferences with today's
 * date as the last update, and MainActivity is started. The update row lets the user retry the
 * request by hand.
 */
package com.elralio.nfdc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elralio.nfdc.base.TopBar;
import com.elralio.nfdc.utils.SpUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Index2Activity extends Activity implements ChLicence.Listener {

	private ChLicence requestLicence;
	
	/**
	 * These fields are read once when the activity object is created, so later preference writes
	 * in this instance do not change them.
	 */
	String userName = SpUtils.getString("userName", "");                 //用户名
	String ThisDeviceId = SpUtils.getString("ThisDeviceId", "");         //机器码
	String instName = SpUtils.getString("instName", "");                 //单位名称
	String phone = SpUtils.getString("phoneNumber", "");                 //手机号
	private SimpleDateFormat TimeFmt=new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
	
	LinearLayout llUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index2);
		
		TopBar topBar = findViewById(R.id.topbar);
		topBar.setRightButtonVisibility(false);
		topBar.setLeftButtonVisibility(false);
		
		try {
			ChLicence.init(this);
		} catch (Exception e) {}
		
		llUpdate = findViewById(R.id.llUpdate);
		llUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isConnectIsNomarl()) {
					updateAuthorize();	
				} else {
					Toast.makeText(Index2Activity.this, "请检查网络设置！", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// A false result, whether details are missing or the last update was under 2 days ago,
		// goes to registration. A true result with no network stays on this screen, where the
		// update row can retry.
		if (IsUpdate()) {
			if (isConnectIsNomarl()) {
				updateAuthorize();	
			}
		} else {
			startActivity(new Intent(getApplicationContext(),RegisterActivity.class));
	    	finish();
		}
		
		
		
	}
	//判断授权更新时间
	private boolean IsUpdate() {
		// Returns false when any stored identity field is empty. Otherwise it compares the stored
		// Update_time with today at day resolution. A difference of 2 or more days returns true,
		// and so does a stored date in the future (negative). A difference of 0 or 1 returns
		// false.
		if (userName.equals("") || instName.equals("") || ThisDeviceId.equals("")) {
			return false;
		} else {
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			Date startDate = new Date();
			Date today = new Date();
			try {
				today = df.parse(df.format(today));
				startDate = df.parse(SpUtils.getString("Update_time", ""));
				

				if(startDate!=null) {  
					int day = differentDaysByMillisecond(startDate,today);
					if (day  >= 2 || day < 0) {
						return true;
					} else {
						return false;
					}
					
				} else {
					return false;
				}
			}catch(Exception e){
				SpUtils.putString("Update_time", df.format(startDate));
				return false;
			}
		}
	}
	
	
	public static int differentDaysByMillisecond(Date date1,Date date2)
	{
	    // Both dates come from midnight-truncated yyyy-MM-dd values, so the difference is normally
	    // whole days. For example, 172,800,000 ms / 86,400,000 = 2, and integer division drops any
	    // remainder.
	    int days = (int) ((date2.getTime() - date1.getTime()) / (1000*3600*24));
	    return days;
	}
	
	private boolean isConnectIsNomarl() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			String name = info.getTypeName();
			Log.i("通了没！", "当前网络名称：" + name);
			
			return true;
		} else {
			Log.i("通了没！", "没有可用网络");
			
			return false;
		}
				
	}
	
	private void updateAuthorize() {
		// The listener must be set before request() so that the response reaches afterResponse.
		// The App fields and prefs mirror the details being sent.
		requestLicence=new ChLicence(userName,instName,phone);
		requestLicence.listener=this;
		App.LicenceUserName=userName;
		App.LicenceInstName=instName;
		App.LicencePhoneNumber=phone;
		App.savePrefs();
		requestLicence.request();
	}
	
	@Override
	public void afterResponse(ChLicence obj,int code,String info) {
		App.log("Response: "+code+" / "+info);
		// Only code 10000 is acted on. Any other code, or a failed check(), leaves the user on
		// this screen with no message.
		if(code==10000){
			try {
				requestLicence.writeResponse(licenceFile());
				if(requestLicence.check()) {
					//更新信息缓存
					SpUtils.putString("userName", requestLicence.userName);
					SpUtils.putString("instName", requestLicence.institution);
					SpUtils.putString("phoneNumber", requestLicence.PhoneNumber);
					SpUtils.putString("timeStart", TimeFmt.format(requestLicence.timeStart));
					SpUtils.putString("timeEnd", TimeFmt.format(requestLicence.timeEnd));
					SpUtils.putString("inviteCode", requestLicence.InviteCode);
					SpUtils.putString("PromoCode", requestLicence.PromoCode);
					SpUtils.putString("ThisDeviceId", requestLicence.deviceId);
					// Stamping today here restarts the 2-day window that IsUpdate checks.
					SpUtils.putString("Update_time", TimeFmt.format(new Date()));
					Intent intent=new Intent(Index2Activity.this,MainActivity.class);
					intent.putExtra("stime",requestLicence.getAuthorizedStime());
					// The end time is converted to a String extra by concatenation, while the
					// start time is passed in whatever type getAuthorizedStime returns.
					intent.putExtra("etime",""+requestLicence.getAuthorizedEtime());
					startActivity(intent);
					finish();
					return;
				}
			} catch (IOException e) {
				App.toast(e.getMessage());
			}
		}
	}
	
	public File licenceFile() {
		return new File(getFilesDir(),"chlicence");
	}
}
