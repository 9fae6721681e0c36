// Stand-in for the uCrop library's crop screen (a plain stand-in with no cropping tools): it writes the
// source picture, decoded and compressed as JPEG, to the destination and returns RESULT_OK with the
// destination as data; RESULT_CANCELED when the picture cannot be read or written.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(UCrop.ExtraSource);
        Uri destination = getIntent().getParcelableExtra(UCrop.ExtraDestination);
        boolean written = false;
        try {
            Bitmap picture;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture != null) {
                try (OutputStream out = getContentResolver().openOutputStream(destination)) {
                    written = picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        } catch (Exception e) {
            written = false;
            e.printStackTrace();
        }
        if (written) setResult(RESULT_OK, new Intent().setData(destination));
        else setResult(RESULT_CANCELED);
        finish();
    }
}
