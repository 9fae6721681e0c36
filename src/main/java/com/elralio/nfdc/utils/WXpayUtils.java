package com.elralio.nfdc.utils;

import com.elralio.nfdc.App;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

// 把服务器下的微信支付订单交给微信，结果由 wxapi.WXPayEntryActivity 接收
public class WXpayUtils {
    public static void Pay(String appId, PayReq req) {
        IWXAPI api = WXAPIFactory.createWXAPI(App.getContext(), appId);
        api.sendReq(req);
    }
}
