/*
 * Registration screen that either skips straight to MainActivity when a stored licence file passes
 * its check, or collects user name, institution and phone number and asks ChLicence for a licence.
 * Requests go out on two paths: the request button sends one directly, and the pay row first posts
 * an order to a payment server and hands the reply to WeChat Pay. After a payment, onResume sees a
 * stored pay_flag, clears it and sends the licence request. The result comes back through
 * afterResponse, which saves the licence file, copies its fields into SpUtils and opens
 * MainActivity, or shows the server message. The isRequesting flag is shared by the request button
 * and afterResponse.
 */
package com.elralio.nfdc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elralio.nfdc.base.Tools;
import com.elralio.nfdc.base.TopBar;
import com.elralio.nfdc.bean.RetModel;
import com.elralio.nfdc.utils.SpUtils;
import com.elralio.nfdc.utils.WXpayUtils;
import com.elralio.nfdc.view.UI;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements ChLicence.Listener so that a request created here, with listener set to this, reports
 * its result back through afterResponse.
 */
public class RegisterActivity extends Activity implements View.OnClickListener, ChLicence.Listener{

    private CheckBox cbUserAgree, cbPayAgree;//免责协议选择框
    private LinearLayout llpay;//微信支付与支付宝支付
    private EditText etPhone;
    private EditText userEditor;
    private EditText instEditor;
    /**
     * Set true once a request is sent and reset only in afterResponse on the failure path; only
     * the request button checks it.
     */
    private boolean isRequesting = false;
    private TextView messageLabel;
    private Button requestButton;
    private ChLicence requestLicence;
    private TextView tvPayAgree, tvUserAgree;
    private ProgressDialog progressDialog;

    /**
     * Formats licence start and end dates and the update date as yyyy-MM-dd; Locale.ENGLISH keeps
     * the digits the same on any device locale.
     */
    private SimpleDateFormat TimeFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Any exception from ChLicence.init is swallowed, so the screen still loads.
        try {
            ChLicence.init(this);
        }catch (Exception e){

        }
        // Runs before the views are bound; even if it calls finish(), onCreate still goes on to
        // Initialization.
        Registerlicence();
        Initialization();
    }

    private void Initialization(){

        TopBar tb = findViewById(R.id.topbar);
        tb.setLeftButtonVisibility(false);
        tb.setRightButtonVisibility(false);

        userEditor = findViewById(R.id.et_username);
        instEditor = findViewById(R.id.et_Companyame);
        messageLabel = findViewById(R.id.messageLabel);

        requestButton = findViewById(R.id.requestButton);
        requestButton.setOnClickListener(this);

        //点击此处调用onClick()
        tvPayAgree = findViewById(R.id.tvPay_Agree);//支付协议
        tvPayAgree.setOnClickListener(this);
        cbPayAgree = findViewById(R.id.cbPay_Agree);

        tvUserAgree = findViewById(R.id.tvUser_Agree);//用户协议
        tvUserAgree.setOnClickListener(this);
        cbUserAgree = findViewById(R.id.cbUser_Agree);

        llpay = findViewById(R.id.llpay);//微信支付与支付宝支付
        llpay.setOnClickListener(this);

        etPhone = findViewById(R.id.et_Phone);//手机号

    }

    /**
     * Acts only when the licence file exists and check() passes. Preferences are filled from the
     * licence only while the stored userName is empty, so values already stored are not
     * overwritten. Any exception is shown as a toast and the form stays open.
     */
    private void Registerlicence() {
        try{
            File licenceFile = licenceFile();
            if(licenceFile.isFile()){
                ChLicence ms = new ChLicence(licenceFile);
                if(ms.check()){   // check if is registered
                    App.LicenceInstName = ms.institution;
                    App.LicenceUserName = ms.userName;
                    if(SpUtils.getString("userName", "").equals("")) {
                        SpUtils.putString("userName", ms.userName);
                        SpUtils.putString("instName", ms.institution);
                        SpUtils.putString("phoneNumber", ms.PhoneNumber);
                        SpUtils.putString("ThisDeviceId", ms.deviceId);
                    }
                    //跳转主界面
                    Intent it = new Intent(this, MainActivity.class);
                    it.putExtra("stime", ms.getAuthorizedStime());
                    // Prefixing "" turns whatever getAuthorizedEtime returns into a String extra,
                    // while stime is passed as it is.
                    it.putExtra("etime", "" + ms.getAuthorizedEtime());
                    startActivity(it);
                    finish();
                    return;
                }
            }

        }
        catch(Exception e){
            toast(e.getMessage());
        }
    }

    /**
     * The same app-private path is read by Registerlicence and written by afterResponse after a
     * successful request.
     */
    public File licenceFile(){
        return new File(getFilesDir(), "chlicence");
    }


    @Override
    public void onClick(View v) {
        // Two switches run one after another: the first handles the agreement links and the
        // request button, the second the pay row. The request button's break only leaves the first
        // switch, and no case in the second one matches it.
        switch (v.getId()) {
            //点击免责协议
            case R.id.tvPay_Agree:
                // Opening an agreement ticks its checkbox before the text is shown.
                cbPayAgree.setChecked(true);
                Intent payAgreeIntent = new Intent(this, UseproActivity.class);
                payAgreeIntent.putExtra("dataType", "pay");
                startActivity(payAgreeIntent);
                break;
            //点击用户协议
            case R.id.tvUser_Agree:
                cbUserAgree.setChecked(true);
                Intent userAgreeIntent = new Intent(this, UseproActivity.class);
                userAgreeIntent.putExtra("dataType", "user");
                startActivity(userAgreeIntent);
                break;
            case R.id.requestButton:
                // Repeated taps are ignored while a request is pending.
                if (isRequesting) return;

                String userName = userEditor.getText().toString().trim();
                if("".equals(userName)){
                    toast("请输入用户名");
                    return;
                }

                if (isSpecialChar(userName)) {
                    toast("用户名中包含特殊字符，请输入正确的用户名");
                    return;
                }

                String instName = instEditor.getText().toString().trim();
                if ("".equals(instName)) {
                    toast("请输入单位名");
                    return;
                }

                String phone = etPhone.getText().toString().trim();

                int mobilePhoneNum = checkMobilePhoneNum(phone);
                // Result 2 means valid and falls through to the agreement check; 0 means empty,
                // anything else means a bad format.
                if (mobilePhoneNum == 2) {

                } else if (mobilePhoneNum == 0) {
                    toast("请输入手机号");
                    return;
                } else {
                    toast("请输入正确的手机号");
                    return;
                }

                //解决跳转确认支付条件
                if(!cbUserAgree.isChecked()){
                    // The direct request needs only the user agreement, while the pay row needs
                    // both.
                    Toast.makeText(this, "未获得用户协议许可", Toast.LENGTH_SHORT).show();
                    return;
                }

                requestButton.setText("申请中...");
                requestLicence = new ChLicence(userName, instName, phone);
                requestLicence.listener = this;

                // save userName and instName to SharedPreference.
                App.LicenceUserName = userName;
                App.LicenceInstName = instName;
                // The names are stored in App and saved before the request is sent, so they are
                // kept even if the request fails.
                App.savePrefs();
                requestLicence.request();
                isRequesting = true;
                break;
        }
        // 签署支付
        switch (v.getId()) {
            // Repeats the same field checks as the request button, then requires both agreements
            // before an order is placed.
            case R.id.llpay:
                String mUserName = userEditor.getText().toString().trim();
                if ("".equals(mUserName)) {
                    toast("请输入用户名");
                    return;
                }
                if (isSpecialChar(mUserName)) {
                    toast("用户名中包含特殊字符，请输入正确的用户名");
                    return;
                }

                String mInstName = instEditor.getText().toString().trim();
                if ("".equals(mInstName)) {
                    toast("请输入单位名");
                    return;
                }
                String mPhone = etPhone.getText().toString().trim();
                int checkMobilePhoneNum = checkMobilePhoneNum(mPhone);
                if (checkMobilePhoneNum == 2) {
                } else if (checkMobilePhoneNum == 0) {
                    toast("请输入手机号");
                    return;
                } else {
                    toast("请输入正确的手机号");
                    return;
                }
                if (cbPayAgree.isChecked() && cbUserAgree.isChecked()) {
                    PostUnifiedOrder();
                } else {
                    Toast.makeText(this, "未获得协议许可", Toast.LENGTH_SHORT).show();
                }
        }
    }

    //支付成功后提交到服务器申请授权
    private void saveAuthorize(){
        // Reads the fields again without validating them, because it only runs after a payment
        // made through the validated pay row. Unlike the button path, it also stores the phone in
        // App.LicencePhoneNumber.
        String userName = userEditor.getText().toString().trim();
        String instName = instEditor.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        requestButton.setText("申请中...");
        requestLicence = new ChLicence(userName, instName, phone);
        requestLicence.listener = this;
        App.LicenceUserName = userName;
        App.LicenceInstName = instName;
        App.LicencePhoneNumber = phone;
        App.savePrefs();
        requestLicence.request();
        isRequesting = true;
    }

    /**
     * Code 10000 counts as success. If the written licence then fails check(), or writing throws
     * IOException, control falls through to show the message and re-enable the button.
     */
    @Override public void afterResponse(ChLicence ms, int code, String message) {
        App.log("Response: " + code + " / " + message);
        if(code == 10000){
            try{
                requestLicence.writeResponse(licenceFile());
                if(requestLicence.check()){
                    SpUtils.putString("userName", requestLicence.userName);
                    SpUtils.putString("instName", requestLicence.institution);
                    SpUtils.putString("phoneNumber", requestLicence.PhoneNumber);
                    // The licence start and end times are stored as yyyy-MM-dd strings through
                    // TimeFmt.
                    SpUtils.putString("timeStart", TimeFmt.format(requestLicence.timeStart));
                    SpUtils.putString("timeEnd", TimeFmt.format(requestLicence.timeEnd));
                    SpUtils.putString("inviteCode", requestLicence.InviteCode);
                    SpUtils.putString("PromoCode", requestLicence.PromoCode);
                    SpUtils.putString("ThisDeviceId", requestLicence.deviceId);
                    SpUtils.putString("Update_time", TimeFmt.format(new Date()));
                    Intent it = new Intent(this, MainActivity.class);
                    it.putExtra("stime", requestLicence.getAuthorizedStime());
                    it.putExtra("etime", "" + requestLicence.getAuthorizedEtime());
                    startActivity(it);
                    finish();
                    return;
                }
            }catch(IOException e){
                toast(e.getMessage());
            }
        }
        messageLabel.setText(message);
        requestButton.setText("申请授权");
        isRequesting = false;
    }


    //主要等支付返回方法
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before saveAuthorize runs, so a later resume does not send the
        // request again.
        if (SpUtils.getBoolean("pay_flag",false)) {
            SpUtils.putBoolean("pay_flag",false);
            saveAuthorize();
        }
    }

    /**
     * Builds an order from a generated trade number and the fee in the totalFee string resource.
     * Any exception while building or sending it shows a toast instead.
     */
    public void PostUnifiedOrder(){   //申请支付
        String orderid = Tools.getTradeNo();
        String WxTotalFee = getResources().getString(R.string.totalFee);

        try {
            String app_id_md5 = ChLicence.md5(ChLicence.ThisAppId);
            String device_id = ChLicence.ThisDeviceId;
            // A device id already set on ChLicence is used as it is; otherwise the raw device id
            // is read and then MD5-hashed.
            if(device_id == null) {
                device_id = ChLicence.deviceID(this);
                device_id = ChLicence.md5(device_id);
            }

            // The fields are joined with '*'; for example user alice, unit survey and phone
            // 13912345678 give "50*年*alice*survey*13912345678".
            String authorizedDes = "50" + '*' + "年" + '*' + userEditor.getText().toString().trim() + '*' + instEditor.getText().toString().trim() + '*' + etPhone.getText().toString().trim();

            RetModel retModel = new RetModel("");
            retModel.setAmount("农房调查拍照");
            retModel.setOrderid(orderid);
            retModel.setWxtotalfee(WxTotalFee);
            retModel.setApp_id_md5(app_id_md5);
            retModel.setDevice_id(device_id);
            retModel.setAuthorizedDes(authorizedDes);

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();//gsonBuilder创建
            String jsonString = gson.toJson(retModel);//把retModel转为字符串
            Log.d("OrderPay", jsonString);

            // The RetModel is sent as the JSON request body; tag(true) marks the request so it can
            // be found by tag.
            PostRequest<String> Pr = OkGo.<String>post("http://pay.example/api/Alipay")//请求访问路径
                    .tag(true)
                    .upJson(jsonString)
                    ;

            Pr.execute(new StringCallback() {   //执行
                @Override
                public void onSuccess(Response<String> tempresponse) {
                    try{
                        // The body arrives as a quoted, escaped JSON string. For example
                        // `"{\"appid\":\"x\"}"` loses its backslashes and then its first and last
                        // quote, leaving `{"appid":"x"}`. Any parse failure is only logged.
                        String result = tempresponse.body().replace("\\", "");
                        String s = result.substring(1, result.length() - 1);
                        JSONObject object = new JSONObject(s);
                        String appId = object.getString("appid");
                        String prepayid = object.getString("prepayid");
                        PayReq req = new PayReq();
                        req.appId = object.getString("appid");
                        req.partnerId = object.getString("partnerid");
                        req.prepayId = prepayid;
                        req.packageValue = object.getString("package");
                        req.nonceStr = object.getString("noncestr");
                        req.timeStamp = object.getString("timestamp");
                        req.sign = object.getString("sign");
                        // All seven PayReq fields are taken from the server reply, and appId is
                        // passed separately for the WeChat call.
                        WXpayUtils.Pay(appId,req);
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.d("OrderPay","ex:"+e.toString());
                    }
                }
                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // Uses the application context, since the callback may run after this screen
                    // is gone.
                    UI.toast(App.getContext(),"服务器暂时无法访问，请稍后重试！");
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            UI.toast(RegisterActivity.this,"购买操作发送错误，请联系售后");
        }
    }

    //显示Toast提示信息
    public void toast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    //元转分
    public static int changeY2F(double RefundFee) {//32.00
        // Rounds to two decimals as text, then multiplies by 100 and truncates to an int; 32.5
        // becomes "32.50" and then 3250.
        DecimalFormat df = new DecimalFormat("#.00");
        return (int) (Double.valueOf(df.format(RefundFee)) * 100);
    }
    //分转元
    private String fenToYuan(String money) {
        // Divides the parsed cents by 100 and prints the result with no grouping and at most two
        // decimals; "3250" becomes "32.5". If parsing fails, the input is returned unchanged.
        NumberFormat nf = NumberFormat.getInstance();
        try {
            double d = nf.parse(money).doubleValue() / 100;
            nf.setGroupingUsed(false);
            nf.setMaximumFractionDigits(2);
            money = nf.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return money;
    }

    /**
     * Returns 0 for empty, 1 for a bad format and 2 for a valid number, which is the order both
     * click paths test in.
     */
    private int checkMobilePhoneNum(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return 0;
        } else if (!isMobileNO(phone)) {
            return 1;
        } else {
            return 2;
        }
    }

    public static boolean isMobileNO(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        } else {
            // Expects 11 digits: a prefix such as 13x, 145, 147, 15x other than 154, 17x or 18x,
            // followed by eight digits. 13912345678 matches; 15412345678 does not.
            return phone.matches("^((13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(17\\d)|(18\\d))\\d{8}$");
        }
    }

    /**
     * 获取支付名称中的手机号
     */
    private String GetPhoneValue(String payName) {
        // Takes the text between the first "(" and the first ")"; "pay(13912345678)" gives the
        // number. If ")" is absent, indexOf returns -1 and substring throws.
        String str = payName.substring(payName.indexOf("(") + 1, payName.indexOf(")"));
        if (TextUtils.isEmpty(str))
            return "";
        return str;
    }

    /**
     * 判断是否有特殊字符
     *
     * @return true代表是有，false代表不含有
     */
    public static boolean isSpecialChar(String str) {
        // The set covers space, underscore, ASCII punctuation, full-width Chinese punctuation,
        // newline, carriage return and tab. find() reports any single occurrence, so "ab c"
        // returns true because of its space.
        String regEx = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.find();
    }
}
