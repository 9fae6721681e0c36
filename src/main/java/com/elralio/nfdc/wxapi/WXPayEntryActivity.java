package com.elralio.nfdc.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.elralio.nfdc.App;
import com.elralio.nfdc.utils.SpUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

// 微信支付结果：errCode 为 0 时记下 pay_flag（RegisterActivity.onResume 据此申请授权），其余不记
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        if (!api.handleIntent(getIntent(), this)) finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        App.log("WXPay errCode: " + resp.errCode);
        if (resp.errCode == 0) {
            SpUtils.putBoolean("pay_flag", true);
        }
        finish();
    }
}
