// Stand-in for the WeChat open SDK. WeChat is a separate app that is not on this host, so this plain
// stand-in plays its part: a share request is only logged (tag "WXAPI": scene, title, link), and every
// payment is answered unpaid (errCode -2, user cancelled) to <package>.wxapi.WXPayEntryActivity, the way
// WeChat reports a payment. It never answers paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    public static final String LogTag = "WXAPI";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandIn(context.getApplicationContext());
    }

    private static class StandIn implements IWXAPI {
        private final Context context;

        StandIn(Context context) {
            this.context = context;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                WXMediaMessage msg = share.message;
                Log.i(LogTag, "share scene=" + share.scene
                        + " title=" + (msg == null ? null : msg.title)
                        + " url=" + (msg == null || msg.mediaObject == null ? null : msg.mediaObject.webpageUrl));
                return true;
            }
            if (req instanceof PayReq) {
                PayReq pay = (PayReq) req;
                Log.i(LogTag, "pay appId=" + pay.appId + " prepayId=" + pay.prepayId + " answered unpaid");
                BaseResp resp = new BaseResp();
                resp.errCode = BaseResp.ERR_USER_CANCEL;
                resp.errStr = "user cancelled";
                resp.transaction = pay.transaction;
                Bundle extras = new Bundle();
                resp.toBundle(extras);
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
                intent.putExtras(extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            BaseResp resp = intent == null ? null : BaseResp.fromBundle(intent.getExtras());
            if (resp == null) return false;
            handler.onResp(resp);
            return true;
        }
    }
}
