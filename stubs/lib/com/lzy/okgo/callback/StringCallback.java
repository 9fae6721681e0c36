// Stand-in for the OkGo library's StringCallback (com.lzy.okgo.callback): written from the app's
// calls. Both methods are called on the main looper.
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    public abstract void onSuccess(Response<String> response);

    public void onError(Response<String> response) {
        Log.w("OkGo", "request failed", response.getException());
    }
}
