/*
 * Runs the user-center screen: it shows the stored account, licence period and device id, and
 * edits list-sorting and upper-case preferences that it keeps in SpUtils. Bind copies SpUtils
 * values into the views, and it runs again after a licence refresh, a confirmed profile edit or a
 * payment. Licence refreshes go through ChLicence, and afterResponse stores the returned fields
 * back into SpUtils for the next Bind to show. The screen also shares a web page to WeChat chats
 * or the timeline, submits a promo code, checks for a newer app version, and can delete stored
 * parcel rows that have no photo folder.
 */
package com.elralio.nfdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elralio.nfdc.base.AppDownloadManager;
import com.elralio.nfdc.base.Tools;
import com.elralio.nfdc.base.TopBar;
import com.elralio.nfdc.model.ParcelTable;
import com.elralio.nfdc.utils.SpUtils;
import com.elralio.nfdc.utils.Util;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class UserCenterActivity extends Activity implements View.OnClickListener,ChLicence.Listener {
    /**
     * Request codes for startActivityForResult; they must stay distinct because onActivityResult
     * tells the payment result (2) from the profile-edit result (1) only by this value.
     */
    private static final int OrdeyPay = 2;
    private static final int UserOther = 1;
    TopBar topBar;
    private LinearLayout line_user,llwxfx,llpyqfx;
    private TextView tv_username,tv_Unit_name,tv_phone_number,tv_time,tvPayMoney,tv_deviceId,tvRefresh
            ,tvUserAgreement,tvCheckVersion,tvDeleteData,btnInputInvitation,tv_Copy,tvInvitationCode;
    private Spinner spOrderBy;
    private Switch swUpperCase,swOrderType;
    private IWXAPI api;
    /**
     * Edge length in pixels of the square thumbnail attached to shared WeChat messages.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Overwritten by WeChatShare and FriendShare just before each send, so the initial
     * chat-session value matters only until the first share.
     */
    private int mTargetScene = SendMessageToWX.Req.WXSceneSession;
    private ProgressDialog progressDialog;

    /**
     * Read from SpUtils when the activity is constructed, before onCreate; Bind re-reads all
     * three, so saveAuthorize always sends the values last bound.
     */
    String userName = SpUtils.getString("userName", "");
    String instName = SpUtils.getString("instName", "");
    String phone = SpUtils.getString("phoneNumber", "");
    String inviteCode ;

    private ChLicence requestLicence;

    /**
     * Formats the licence start date stored under timeStart, for example a start on 5 March gives
     * "yyyy-05-05"-style text such as 2020-03-05 in the fixed English locale.
     */
    private SimpleDateFormat TimeFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    AppDownloadManager mDownloadManager = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        // Created once here; WeChatShare and FriendShare both send their requests through this
        // handle.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        topBar=findViewById(R.id.topbar);
        mDownloadManager = new AppDownloadManager(this);

        Initialization();
    }

    /**
     * Looks up the views, wires click and change listeners, builds the clickable agreement text,
     * and fills the spinner, and it must run after setContentView; Bind runs last so the switches
     * already have their listeners.
     */
    private void Initialization()
    {
        tv_username = findViewById(R.id.tv_username);
        tv_Unit_name=findViewById(R.id.tv_Unit_name);
        tv_phone_number=findViewById(R.id.tv_phone_number);
        tv_time=findViewById(R.id.tv_time);
        line_user = findViewById(R.id.line_user);
        llwxfx = findViewById(R.id.llwxfx);
        llpyqfx = findViewById(R.id.llpyqfx);
        tvPayMoney = findViewById(R.id.tvPayMoney);
        tv_deviceId = findViewById(R.id.tv_device_id);
        tvRefresh = findViewById(R.id.tvRefresh);
        tvUserAgreement = findViewById(R.id.tvUserAgreement);
        line_user.setOnClickListener(this);
        llwxfx.setOnClickListener(this);
        llpyqfx.setOnClickListener(this);
        tvPayMoney.setOnClickListener(this);
        tvRefresh.setOnClickListener(this);

        // Builds the agreement text from one string resource and marks two ranges in it as links,
        // each opening UseproActivity with a different dataType extra.
        SpannableStringBuilder style=new SpannableStringBuilder();
        String dizhi=getResources().getString(R.string.UserAgreement);
        style.append(dizhi);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent=new Intent(UserCenterActivity.this, UseproActivity.class);
                intent.putExtra("dataType","yhxy");
                startActivity(intent);

            }
        };
        // The first link runs from index 0 to the literal's length, 4, so characters 0 to 3 open
        // the page with dataType "yhxy"; the blue span below covers the same range.
        style.setSpan(clickableSpan,0,"《农房》".length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvUserAgreement.setText(style);
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")),0,"《农房》".length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent=new Intent(UserCenterActivity.this, UseproActivity.class);
                intent.putExtra("dataType","user");
                startActivity(intent);

            }
        };
        // The second link covers indices 6 to 10 (end 11 is exclusive) and opens the page with
        // dataType "user"; if the resource string is shorter than 11 characters, setSpan throws.
        style.setSpan(clickableSpan2,6,11,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvUserAgreement.setText(style);
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")),6,11,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView ignores taps on ClickableSpan ranges, so neither
        // link would open anything.
        tvUserAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvUserAgreement.setText(style);
        tvUserAgreement.setOnClickListener(this);

        //TopBar响应
        topBar.setOnLeftAndRightClickListener(new TopBar.OnLeftAndRightClickListener() {
            @Override
            public void OnLeftButtonClick() {
                finish();
            }

            @Override
            public void OnRightButtonClick() {
                // The right top-bar button does the same as tvRefresh: it re-requests the licence
                // only when a network is available and otherwise only shows a toast.
                if(isConnectIsNomarl()){
                    saveAuthorize();
                }else{
                    Toast.makeText(UserCenterActivity.this,"网络连接失败！请检查网络后再重试",Toast.LENGTH_LONG).show();
                }

            }
        });
        //检查版本
        tvCheckVersion = findViewById(R.id.tvCheckVersionNumber);
        tvCheckVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAppVersion();
            }
        });
        //重置数据
        tvDeleteData = findViewById(R.id.tvDeleteData);
        tvDeleteData.setOnClickListener(this);
        btnInputInvitation = findViewById(R.id.btnInputInvitation);
        btnInputInvitation.setOnClickListener(this);

        //Switch
        swUpperCase = findViewById(R.id.swUpperCase);
        // Stores the switch state under IsUpperCase; Bind reads the same key to restore the
        // switch.
        swUpperCase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    SpUtils.putBoolean("IsUpperCase",true);
                    Log.d("MainActivity", "开启");
                }else {
                    SpUtils.putBoolean("IsUpperCase",false);
                    Log.d("MainActivity", "关闭");
                }

            }
        });
        //Switch 列表排序类型
        swOrderType = findViewById(R.id.swOrderType);

        // Every toggle also sets IsRefresh to true, and checked maps to "asc" while unchecked maps
        // to "desc".
        swOrderType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SpUtils.putBoolean("IsRefresh", true);
                if (b){
                    SpUtils.putString("OrderType","asc");
                }else {
                    SpUtils.putString("OrderType","desc");
                }

            }
        });
        spOrderBy = findViewById(R.id.spOrderBy);
        String[] spOrderByKeys =getResources().getStringArray(R.array.spOrderByKey);
        String[] spOrderBys = getResources().getStringArray(R.array.spOrderBy);
        String OrderBy = SpUtils.getString("OrderByField", "");
        // nIndex stays -1 when no key equals the saved OrderByField, so no selection is forced; if
        // keys repeat, the last match wins.
        int nIndex = -1;
        for (int i=0;i<spOrderByKeys.length;i++){
            if (spOrderByKeys[i].equals(OrderBy)){
                nIndex = i;
            }
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, spOrderBys);
        spOrderBy.setAdapter(spinnerAdapter);
        /* 设置默认的值 */
        if (nIndex>=0) {
            // Positions in spOrderBy and spOrderByKey are taken as parallel, so index i shows
            // label i and stores key i.
            spOrderBy.setSelection(nIndex, true);
        }
        // Saves the key at the chosen position, not its label, and sets IsRefresh alongside it.
        spOrderBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpUtils.putString("OrderByField",spOrderByKeys[position]);
                SpUtils.putBoolean("IsRefresh", true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Bind runs here after the switch listeners are attached, so any setChecked it makes that
        // changes a switch's state also fires those listeners and writes the same preferences
        // back.
        Bind();

    }
    /**
     * Sends a licence request built from the current userName, instName and phone fields, and
     * copies them into App's static licence fields and saved prefs first. Results come back
     * through afterResponse, which this activity receives as the listener.
     */
    private  void saveAuthorize(){
        requestLicence = new ChLicence(userName, instName, phone);
        requestLicence.listener = this;
        App.LicenceUserName = userName;
        App.LicenceInstName = instName;
        App.LicencePhoneNumber = phone;
        App.savePrefs();
        requestLicence.request();
        // After a fixed 3000 ms delay the screen rebinds and reports completion, whether or not
        // afterResponse has stored new values by then; Bind simply shows whatever SpUtils holds at
        // that moment.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bind();
                Toast.makeText(App.getContext(), "重新读取授权信息完成", Toast.LENGTH_LONG).show();
            }
        }, 3000);
    }
    /**
     * Returns true only when an active network exists and reports itself available, and it logs
     * the network type name; a null active network counts as offline.
     */
    private boolean isConnectIsNomarl() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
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
    /**
     * Refreshes the three identity fields and inviteCode from SpUtils, then fills the views and
     * switches. dialogPromoCode compares input against inviteCode, so it relies on this having
     * run.
     */
    private void Bind(){
        userName = SpUtils.getString("userName", "");
        instName = SpUtils.getString("instName", "");
        phone = SpUtils.getString("phoneNumber", "");
        String timeStart = SpUtils.getString("timeStart", "");
        String timeEnd = SpUtils.getString("timeEnd","");
        String ThisDeviceId = SpUtils.getString("ThisDeviceId", "");
        inviteCode = SpUtils.getString("inviteCode", "");



        tv_username.setText(userName);  //用户名
        tv_Unit_name.setText(instName);      //单位名称
        tv_phone_number.setText(phone);     //手机号码

        // Without share_flag only the start date is shown; with it, start and end are joined with
        // "至", for example "2020-03-05至2021-03-05".
        if(!SpUtils.getBoolean("share_flag",false)){
            tv_time.setText(timeStart);    //使用期限
        }else{
            tv_time.setText(timeStart+"至"+timeEnd);
        }

        tv_deviceId.setText(ThisDeviceId);
        // CompoundButton fires its listener only when the state actually changes, so restoring a
        // switch may also rewrite IsUpperCase, OrderType and IsRefresh.
        if(SpUtils.getBoolean("IsUpperCase",false)){
            swUpperCase.setChecked(true);
        }else{
            swUpperCase.setChecked(false);
        }
        // A missing OrderType defaults to "desc", which shows the switch unchecked; any value
        // other than "asc" is treated the same way.
        String orderType = SpUtils.getString("OrderType","desc");
        boolean isOrder = true;
        if(orderType.equals("asc")){
            isOrder=true;
        }else {
            isOrder = false;
        }
        swOrderType.setChecked(isOrder);

    }

    @Override
    public void onClick(View v) {
    // Routes clicks from every view registered with this listener; views without a case here do
    // nothing.
    switch (v.getId()){
        case R.id.tvPayMoney:
            Intent intent=new Intent(this,OrderPayActivity.class);
            startActivityForResult(intent,OrdeyPay);
            break;
        case R.id.line_user:
            Intent intent_user=new Intent(this,UserInfoActivity.class);
            startActivityForResult(intent_user, UserOther);
            break;
        case R.id.llpyqfx:
            FriendShare();
            break;
        case R.id.llwxfx:
            WeChatShare();
            break;
        case R.id.tvDeleteData:
            // Reset is offered only when share_flag is set, and it runs only after the user
            // confirms in the dialog.
            if(SpUtils.getBoolean("share_flag",false)){
                new AlertDialog.Builder(UserCenterActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("注意")
                        .setMessage("操作不可逆！确定要重置宗地信息数据信息么?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Loads every ParcelTable row and deletes only those that deleteBean
                        // approves, so rows with a photo folder or without a parcel number remain;
                        // the success toast is shown either way.
                        List<ParcelTable> parcelTableList= LitePal.findAll(ParcelTable.class);
                        for (ParcelTable parcelTable: parcelTableList) {
                            if(deleteBean(parcelTable)){
                                parcelTable.delete();
                            }
                        }
                        Toast.makeText(UserCenterActivity.this,"重置成功！",Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }else {
                Toast.makeText(this,"对不起，你没有此功能的操作权限！",Toast.LENGTH_SHORT).show();
            }

            break;
        case R.id.btnInputInvitation:
            dialogPromoCode();
            break;
        case R.id.tvRefresh:
            if(isConnectIsNomarl()){
                saveAuthorize();
            }else{
                Toast.makeText(UserCenterActivity.this,"网络连接失败！请检查网络后再重试",Toast.LENGTH_LONG).show();
            }
            break;
    }
    }

    /**
     * Returns true only when the parcel number is non-null and non-empty and no folder
     * "nfdc/<number>/" exists under external storage. For example, number "A01" with an existing
     * folder gives false, so that row is kept.
     */
    public boolean deleteBean(ParcelTable parcelTable){
        if (parcelTable.getParcelNumber() != null && !parcelTable.getParcelNumber().equals("")) {
            String DirPath = Environment.getExternalStorageDirectory() + "/nfdc/" + parcelTable.getParcelNumber() + "/";
            File f = new File(DirPath);
            if (f.exists()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
    /**
     * A profile edit rebinds only when it returns RESULT_OK with updateflag true. A payment that
     * returns RESULT_OK triggers a licence refresh without the network check used elsewhere.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case UserOther:
                if (resultCode == RESULT_OK) {
                    // Reads data only when resultCode is RESULT_OK, so a cancelled profile screen
                    // leaves the displayed values unchanged.
                    if (data.getBooleanExtra("updateflag", false)) {
                        Bind();
                    }

                }
                break;
            case OrdeyPay:
                // A successful payment can change the licence period, so the licence is requested
                // again and the delayed Bind shows the result.
                if (resultCode == RESULT_OK) {
                    saveAuthorize();
                }
            default:
                break;

        }
    }

    /**
     * Shows an input dialog for a promo code. If a code is already saved, the field is pre-filled,
     * made non-focusable and labelled as unchangeable.
     */
    private void dialogPromoCode(){
        String promoCode = SpUtils.getString("PromoCode", "");
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("请输入邀请码");
        final View dialogView= LayoutInflater.from(this).inflate(R.layout.dialog,null);
        builder.setView(dialogView);
        final EditText code = dialogView.findViewById(R.id.tvcode);
        TextView tvInfo = dialogView.findViewById(R.id.tvInfo);
        // An empty saved code leaves the field editable, so the user can type a new one.
        if(promoCode!=null&&!promoCode.equals("")){
            code.setText(promoCode);
            code.setFocusableInTouchMode(false);
            tvInfo.setText("已存在邀请码！不能更改");
        }
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s=code.getText().toString().trim();
                // Comparisons ignore case. Re-entering the saved code just closes the dialog;
                // entering the user's own inviteCode is rejected with a toast; anything else,
                // including an empty string when no code is saved, goes to writeCode.
                if(!s.equals("") && s.toUpperCase().equals(promoCode.toUpperCase())){
                    dialog.cancel();
                }else if(s.toUpperCase().equals(inviteCode.toUpperCase()) ){
                    Toast.makeText(UserCenterActivity.this,s+"邀请码无效，请输入好友发给你的邀请码",Toast.LENGTH_SHORT).show();
                }  else {
                    writeCode(dialogView.getContext(),s);
                }
            }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * Posts the upper-cased code along with app, device and identity fields to the promo endpoint
     * as multipart form data. Only a reply whose result_code is 0 saves the code locally.
     */
    private void writeCode(final Context context, final String codeValue){
        final String us = codeValue.toUpperCase();
        String userName = SpUtils.getString("userName", "");
        String instName = SpUtils.getString("instName", "");
        String phoneNumber = SpUtils.getString("phoneNumber", "");
        try {
            String app_id_md5= ChLicence.md5(ChLicence.ThisAppId);
            String device_id= ChLicence.ThisDeviceId;
            // Falls back to an md5 of ChLicence.deviceID when ChLicence.ThisDeviceId has not been
            // set.
            if(device_id==null)device_id= ChLicence.md5(ChLicence.deviceID(this));
            OkGo.<String>post("http://license.example/UserOperate.ashx")
                    .tag(this)
                    .headers("header1", "headerValue1")
                    .params("method","modifyPromoCode")
                    .params("app_id_md5",app_id_md5)
                    .params("device_id",device_id)
                    .params("user_name", userName)
                    .params("inst_name", instName)
                    .params("phoneNumber", phoneNumber)
                    .params("PromoCode", us)
                    .isMultipart(true)      // 强制使用 multipart/form-data 表单上传
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                int result_code = jsonObject.getInt("result_code");
                                String result_message = jsonObject.getString("result_message");
                                // Any non-zero result_code shows the server's result_message and
                                // saves nothing; a body that is not JSON, or lacks either key, is
                                // only logged.
                                if (result_code != 0) {
                                    Toast.makeText(context, result_message ,Toast.LENGTH_SHORT).show();
                                    return;
                                }else {
                                    // Stores codeValue as typed, not the upper-cased copy sent to
                                    // the server; later checks compare case-insensitively, so both
                                    // forms match.
                                    SpUtils.putString("PromoCode", codeValue);
                                    Toast.makeText(context, "填写成功",Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the configured web page, with its title, description and launcher-icon thumbnail, to a
     * WeChat chat session. It differs from FriendShare only in the scene.
     */
    private void WeChatShare(){
        mTargetScene = SendMessageToWX.Req.WXSceneSession;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getResources().getString(R.string.msg_webpageUrl);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getResources().getString(R.string.msg_title);
        msg.description =getResources().getString(R.string.msg_description);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // The thumbnail is scaled to 150 by 150 pixels, and the full-size decode is recycled only
        // after the scaled copy exists.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
        thumb.recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = mTargetScene;
        api.sendReq(req);
    }
    /**
     * Same message as WeChatShare, but it posts to the WeChat timeline scene.
     */
    private void FriendShare(){
        mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getResources().getString(R.string.msg_webpageUrl);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getResources().getString(R.string.msg_title);
        msg.description =getResources().getString(R.string.msg_description);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
        thumb.recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = mTargetScene;
        api.sendReq(req);
    }
    /**
     * Makes a transaction id by appending the current millisecond time to the type, for example
     * "webpage" followed by the millisecond digits; a null type yields the digits alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * Shows the release notes and version name. On confirm it opens a horizontal progress dialog
     * fed by the download manager's updates and starts the APK download from DownUrl.
     */
    protected void showUpdataDialog(String shelp, String VersionName, final String DownUrl) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发现新版本" + VersionName);
        builder.setMessage("\n" + shelp);
        builder.setCancelable(true);
        builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pd.show();
                mDownloadManager.setUpdateListener(new AppDownloadManager.OnUpdateListener() {
                    @Override
                    public void update(int progress, int max) {
                        pd.setMax(max);
                        pd.setProgress(progress);
                        // The max != 0 check stops an early 0-of-0 update from closing the dialog
                        // before the size is known; 5000 of 5000 closes it, while 0 of 0 does not.
                        if (progress == max && max != 0) {
                            pd.dismiss();
                        }
                    }
                });
                // The listener is set before downloadApk so that the first progress callbacks
                // already reach the dialog.
                mDownloadManager.downloadApk(DownUrl,"农房调查拍照","软件更新");

            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the lifecycle to the download manager, which is created in onCreate, so
        // progress tracking follows the activity's foreground state.
        if(mDownloadManager!=null)mDownloadManager.resume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(mDownloadManager!=null) mDownloadManager.onPause();
    }

    /**
     * Posts the hashed app id to the version endpoint and compares the returned version code with
     * the installed one from Tools.getVersion.
     */
    private void updateAppVersion(){
        try {
            String app_id_md5=ChLicence.md5(ChLicence.ThisAppId);
            final int verCode = Tools.getVersion(this);
            OkGo.<String>post("https://license.example/CheckVersion.ashx")
                    .tag(this)
                    .headers("header1", "headerValue1")
                    .params("app_id_md5", app_id_md5)
                    .isMultipart(true)      // 强制使用 multipart/form-data 表单上传
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            try {
                                // All five keys are read before result_code is checked, so a reply
                                // missing any of them, even an error reply, ends in the generic
                                // error toast.
                                JSONObject jsonObject = new JSONObject(response.body());
                                int result_code = jsonObject.getInt("result_code");
                                String result_message = jsonObject.getString("result_message");
                                String result_VersionName = jsonObject.getString("result_VersionName");
                                String result_VersionCode = jsonObject.getString("result_VersionCode");
                                String result_Url = jsonObject.getString("result_Url");
                                // Code 1 shows only the server message; any other code is handled
                                // as a version answer.
                                if (result_code == 1) {
                                    Toast.makeText(UserCenterActivity.this, result_message,Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        // For example, installed 12 and server "13" shows the
                                        // update dialog, "12" reports the app is current, and a
                                        // non-numeric value such as "abc" throws and shows the
                                        // error toast.
                                        int NewVerCode = Integer.valueOf(result_VersionCode);
                                        if (verCode < NewVerCode) {
                                            if (TextUtils.isEmpty(result_Url)) {
                                                Toast.makeText(UserCenterActivity.this, "检查新版本发生错误!请联系客服",Toast.LENGTH_SHORT).show();
                                            } else {
                                                showUpdataDialog(result_message, result_VersionName, result_Url);
                                            }
                                        } else {
                                            Toast.makeText(UserCenterActivity.this, "当前已是最新版本",Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(UserCenterActivity.this, "检查新版本发生错误！",Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(UserCenterActivity.this, "检查新版本发生错误！",Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            Toast.makeText(UserCenterActivity.this, "网络连接发生错误！",Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

        }

    }
    /**
     * Points to "chlicence" in the app's internal files directory, where afterResponse writes the
     * licence reply.
     */
    public File licenceFile() {
        return new File(getFilesDir(), "chlicence");
    }
    /**
     * Called back by ChLicence after request. Only errorCode 10000 is handled: the reply is
     * written to licenceFile, and the user fields go to SpUtils only if check passes. It reads
     * from requestLicence, not from the licence parameter.
     */
    @Override
    public void afterResponse(ChLicence licence, int errorCode, String msg) {
        App.log("Response: " + errorCode + " / " + msg);
        // The try block is the whole body of this if, so other error codes are only logged.
        if (errorCode == 10000)
            try {
                requestLicence.writeResponse(licenceFile());
                // timeEnd and share_flag are not written here, so Bind keeps showing their earlier
                // stored values.
                if (requestLicence.check()) {
                    SpUtils.putString("userName", requestLicence.userName);
                    SpUtils.putString("instName", requestLicence.institution);
                    SpUtils.putString("phoneNumber", requestLicence.PhoneNumber);
                    SpUtils.putString("timeStart", TimeFmt.format(requestLicence.timeStart));
                    SpUtils.putString("inviteCode", requestLicence.InviteCode);
                    SpUtils.putString("PromoCode", requestLicence.PromoCode);
                    SpUtils.putString("ThisDeviceId", requestLicence.deviceId);
                }
            } catch (IOException e) {
                App.toast(e.getMessage());
            }

    }

}
