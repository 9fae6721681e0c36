package com.elralio.nfdc.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    // 图片转 PNG 字节（微信分享的缩略图）；needRecycle 为 true 时转完回收图片
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
