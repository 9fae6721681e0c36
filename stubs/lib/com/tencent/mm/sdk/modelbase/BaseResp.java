// Stand-in for the WeChat open SDK: WeChat's answer, carried in the extras of the intent that starts the
// app's result activity (toBundle / fromBundle).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseResp {
    public static final int ERR_USER_CANCEL = -2;

    private static final String KeyErrCode = "wxapi_resp_errcode";
    private static final String KeyErrStr = "wxapi_resp_errstr";
    private static final String KeyTransaction = "wxapi_resp_transaction";

    public int errCode;
    public String errStr;
    public String transaction;

    public void toBundle(Bundle bundle) {
        bundle.putInt(KeyErrCode, errCode);
        bundle.putString(KeyErrStr, errStr);
        bundle.putString(KeyTransaction, transaction);
    }

    /** Null when the bundle carries no answer. */
    public static BaseResp fromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(KeyErrCode)) return null;
        BaseResp resp = new BaseResp();
        resp.errCode = bundle.getInt(KeyErrCode);
        resp.errStr = bundle.getString(KeyErrStr);
        resp.transaction = bundle.getString(KeyTransaction);
        return resp;
    }
}
