// Stand-in for the uCrop library (served only as an AAR whose resources cannot be built here): starts the
// stand-in crop screen UCropActivity for a result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {
    public static final int REQUEST_CROP = 69;

    static final String ExtraSource = "com.yalantis.ucrop.Source";
    static final String ExtraDestination = "com.yalantis.ucrop.Destination";

    private final Intent intent = new Intent();

    private UCrop(Uri source, Uri destination) {
        intent.putExtra(ExtraSource, source);
        intent.putExtra(ExtraDestination, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public void start(Activity activity) {
        intent.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }
}
