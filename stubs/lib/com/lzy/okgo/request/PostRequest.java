// Stand-in for the OkGo library's PostRequest (com.lzy.okgo.request): written from the app's calls.
// Form fields go as a url-encoded form, or as multipart/form-data after isMultipart(true); upJson
// sends a JSON body instead. The answer comes back on the main looper.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest<T> {
    private final Request.Builder builder;
    private final List<String[]> params = new ArrayList<>();
    private boolean multipart;
    private String json;

    public PostRequest(String url) {
        builder = new Request.Builder().url(url);
    }

    public PostRequest<T> tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    public PostRequest<T> headers(String name, String value) {
        builder.addHeader(name, value);
        return this;
    }

    public PostRequest<T> params(String name, String value) {
        params.add(new String[]{name, value == null ? "" : value});
        return this;
    }

    public PostRequest<T> isMultipart(boolean multipart) {
        this.multipart = multipart;
        return this;
    }

    public PostRequest<T> upJson(String json) {
        this.json = json;
        return this;
    }

    private RequestBody body() {
        if (json != null) return RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
        if (multipart) {
            MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] p : params) b.addFormDataPart(p[0], p[1]);
            return params.isEmpty() ? RequestBody.create(new byte[0], null) : b.build();
        }
        FormBody.Builder b = new FormBody.Builder();
        for (String[] p : params) b.add(p[0], p[1]);
        return b.build();
    }

    /**
     * Unlike OkGo, whose callbacks also get onStart before the request and onFinish after it, this
     * stub only ever calls onSuccess or onError, each posted to the main looper.
     */
    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        OkGo.client().newCall(builder.post(body()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(new Response<>(null, e)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                if (response.isSuccessful()) {
                    main.post(() -> callback.onSuccess(new Response<>(text, null)));
                } else {
                    IOException e = new IOException("HTTP " + response.code());
                    main.post(() -> callback.onError(new Response<>(text, e)));
                }
            }
        });
    }
}
