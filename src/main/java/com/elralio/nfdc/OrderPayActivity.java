/*
 * Runs the purchase screen for a paid authorization. Initialization picks the price (80 with a
 * stored promo code, otherwise 100) into paymoney. A tap on the pay button or pay row requires the
 * agreement checkbox; when share_flag is set, a confirmation dialog comes first. PostUnifiedOrder
 * then posts the order as JSON, turns the server's escaped JSON reply into a WeChat PayReq and
 * hands it to WXpayUtils.Pay. Views are looked up in onCreate and Initialization, so onClick and
 * PostUnifiedOrder depend on those having run.
 */
package com.elralio.nfdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import org.json.JSONObject;

public class OrderPayActivity extends Activity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    private CheckBox cbPayAgree;
    private TextView tvPayAgree;
    private TextView tv_Ymoney;
    private TextView tv_money;
    private ImageView btnllPay;
    private LinearLayout llpayOrder;
    private TextView tvPayQuestions;
    /**
     * Read once when the activity object is built, before onCreate runs; a non-empty value selects
     * the discounted price and is also passed into the order model.
     */
    String PromoCode = SpUtils.getString("PromoCode", "");

    /**
     * Price in yuan; Initialization always overwrites this default, and PostUnifiedOrder converts
     * it to fen.
     */
    private int paymoney = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_pay);
        TopBar topBar = findViewById(R.id.topbar);
        topBar.setRightButtonVisibility(false);
        topBar.setOnLeftAndRightClickListener(new TopBar.OnLeftAndRightClickListener() {

            @Override
            public void OnLeftButtonClick() {
                finish();
            }

            @Override
            public void OnRightButtonClick() {
            }
        });

        // Kept as a field because PostUnifiedOrder clears it before each order and writes the
        // error text into it.
        tvPayQuestions = findViewById(R.id.tvPayQuestions);

        Initialization();

    }

    private void Initialization() {
        tv_money = findViewById(R.id.tv_money);
        tv_Ymoney = findViewById(R.id.tv_Ymoney);
        tvPayAgree = findViewById(R.id.tvPay_Agree);
        tvPayAgree.setOnClickListener(this);
        cbPayAgree = findViewById(R.id.cbPay_Agree);
        btnllPay = findViewById(R.id.btnllPay);
        llpayOrder = findViewById(R.id.llpayOrder);
        // With a promo code, the original price label is struck through and the discounted one
        // stays visible; without one, the discounted label is hidden and the original price is
        // shown in red.
        if (PromoCode != null && !PromoCode.equals("")) {
            paymoney = 80;
            tv_Ymoney.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            paymoney = 100;
            tv_money.setVisibility(View.GONE);
            tv_Ymoney.setTextColor(getResources().getColor(R.color.colorRed));
        }
        btnllPay.setOnClickListener(this);
        llpayOrder.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The pay button and the whole pay row run the same logic.
        switch (v.getId()) {
            case R.id.btnllPay:
            case R.id.llpayOrder: {
                // When share_flag is true, the user must confirm a warning that usage rights have
                // not expired before buying again; the agreement checkbox is still checked inside
                // that confirm handler.
                boolean share = SpUtils.getBoolean("share_flag", false);
                if (share) {
                    AlertDialog alertDialog2 = new AlertDialog.Builder(
                            OrderPayActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle("提示")
                            .setMessage("使用权限未过期，你确定要继续购买么！")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            // This reads the checkbox at the moment the user
                                            // confirms, not when the dialog opened.
                                            if (cbPayAgree.isChecked()) {
                                                PostUnifiedOrder();
                                            } else {
                                                Toast.makeText(App.getContext(), "未获得协议许可", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog2.show();
                } else if (cbPayAgree.isChecked()) {
                    PostUnifiedOrder();
                } else {
                    Toast.makeText(OrderPayActivity.this, "未获得协议许可", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Tapping the agreement text ticks the checkbox and opens UseproActivity with dataType
            // "pay" to show the terms.
            case R.id.tvPay_Agree: {
                cbPayAgree.setChecked(true);
                Intent it = new Intent(this, UseproActivity.class);
                it.putExtra("dataType", "pay");
                startActivity(it);
                break;
            }
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    private void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("正在更新授权操作...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void PostUnifiedOrder() {
        tvPayQuestions.setText("");
        // A new trade number is made on every call, so each confirmed tap submits a separate
        // order.
        String orderID = Tools.getTradeNo();
        // Converts yuan to fen, e.g. paymoney 80 gives changeY2F(80) = 8000 and sumprice "8000".
        String sumprice = String.valueOf(changeY2F(paymoney));
        try {

            String ThisDeviceID2 = ChLicence.ThisDeviceId;
            String md5Id = ChLicence.md5(ChLicence.ThisAppId);
            String DeviceID = ThisDeviceID2;
            // The cached ChLicence device id is used when set; otherwise an id is derived from
            // this context and hashed with md5 before it is sent.
            if (DeviceID == null) {
                DeviceID = ChLicence.deviceID(this);
                DeviceID = ChLicence.md5(DeviceID);
            }
            RetModel model = new RetModel(PromoCode);
            model.setAmount("农房调查拍照");
            model.setOrderid(orderID);
            model.setWxtotalfee(sumprice);
            model.setApp_id_md5(md5Id);
            model.setDevice_id(DeviceID);
            model.setAuthorizedDes("50*年");

            // Gson serializes the model's fields into the request body that upJson sends.
            String jsonContent = new GsonBuilder().create().toJson(model);

            String url = "https://weixin.example/api/Alipay";
            PostRequest postRequest = OkGo.<String>post(url)
                    .tag(true);
            postRequest.upJson(jsonContent).execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            try {
                                // The server returns the JSON as a quoted, escaped string
                                String resultStr = response.body().replace("\\", "");
                                // After the backslashes are removed, the first and last characters
                                // (the wrapping quotes) are dropped, e.g. "{\"appid\":...}"
                                // becomes {"appid":...}.
                                resultStr = resultStr.substring(1,resultStr.length() - 1);

                                // If any expected key is missing, getString throws. The catch
                                // below swallows the error, so no payment starts and the screen
                                // stays open.
                                JSONObject obj = new JSONObject(resultStr);
                                String StringAppID = obj.getString("appid");
                                String StringPrepayId = obj.getString("prepayid");

                                PayReq req = new PayReq();
                                req.appId = obj.getString("appid");
                                req.partnerId = obj.getString("partnerid");
                                req.prepayId = StringPrepayId;
                                req.packageValue = obj.getString("package");
                                req.nonceStr = obj.getString("noncestr");
                                req.timeStamp = obj.getString("timestamp");
                                req.sign = obj.getString("sign");

                                // RESULT_OK is set as soon as the request is handed to
                                // WXpayUtils.Pay; this class receives no payment-outcome callback
                                // before finishing.
                                WXpayUtils.Pay(StringAppID, req);

                                Intent intent = new Intent();
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            tvPayQuestions.setText("服务器暂时无法访问，请稍后重试!");
                            UI.toast(App.getContext(),"服务器暂时无法访问，请稍后重试!");
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            UI.toast(this,"购买操作发送错误，请联系售后");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Formats to two decimals with "#.00", parses that back, multiplies by 100 and truncates to
     * int: 80 gives "80.00", then 8000.
     */
    public static int changeY2F(double amount) {
        DecimalFormat df = new DecimalFormat("#.00");
        return (int) (Double.valueOf(df.format(amount)) * 100);
    }

    /**
     * Parses a fen string with the default-locale NumberFormat, divides it by 100 and formats the
     * result without grouping and with at most two fraction digits: "8000" gives "80" and "8050"
     * gives "80.5". On a ParseException the input is returned unchanged.
     */
    private String fenToYuan(String fen) {
        double aMoney = 0.00;
        NumberFormat format = NumberFormat.getInstance();
        try {
            Number number = format.parse(fen);
            aMoney = number.doubleValue() / 100;
            format.setGroupingUsed(false);
            format.setMaximumFractionDigits(2);
            fen = format.format(aMoney);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fen;
    }
}
