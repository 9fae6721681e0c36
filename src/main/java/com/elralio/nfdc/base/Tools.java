package com.elralio.nfdc.base;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class Tools {

    private static final AtomicInteger tradeSeq = new AtomicInteger();

    // 本应用的 versionCode，取不到时为 0
    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // 新订单号：到毫秒的时间加 4 位序号，同一进程内不重复
    public static String getTradeNo() {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date());
        return time + String.format(Locale.ENGLISH, "%04d", tradeSeq.getAndIncrement() % 10000);
    }
}
