// Stand-in for the WeChat open SDK (the WeChat app is not on this host): only the members the app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    /** Hands a request (share or payment) to WeChat. */
    boolean sendReq(BaseReq req);

    /** Reads the answer WeChat put into the intent and hands it to the handler; false when there is none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
