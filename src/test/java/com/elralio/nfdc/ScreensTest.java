/*
 * Checks that every declared screen starts and every layout inflates, that the video viewer plays
 * the path it is given, and that the user centre stores settings and user info through SpUtils,
 * deletes LitePal parcel rows on reset, opens the agreement texts and follows an update download
 * to its install. setUp removes the active network so screens started here make no network calls.
 * The centre helper builds a fresh UserCenterActivity each time; stored settings are checked by
 * building another one and reading its controls back.
 */
package com.elralio.nfdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.elralio.nfdc.base.CustomVideoView;
import com.elralio.nfdc.model.ParcelTable;
import com.elralio.nfdc.utils.SpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18 (video viewer), 20's own rows (settings, reset data), 21 (user info), and every screen's resources. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set again before every test from TestEnv.prepare; used for resources, the package manager,
     * the content resolver and system services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestEnv.prepare();
        // offline: no update check or licence call from the screens started here
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void everyScreenInTheManifestAndEveryLayoutInflates() throws Exception {
        // A real JPEG under App.photoFile, so any screen given PhotoViewActivity.PhotoPath has a
        // decodable file to show.
        File dir = new File(App.photoFile(), "P1/房屋照片");
        dir.mkdirs();
        File photo = new File(dir, "P1_房屋照片_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityInfo[] screens = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The manifest must declare at least 13 activities; fewer means screens went missing from
        // it.
        assertTrue(screens.length >= 13);
        for (ActivityInfo info : screens) {
            // Every screen receives the same extras: dataType "pay", the photo path and a video
            // path whose file is never written.
            Intent intent = new Intent().setClassName(app, info.name)
                    .putExtra("dataType", "pay")
                    .putExtra(PhotoViewActivity.PhotoPath, photo.getAbsolutePath())
                    .putExtra("VideoPath", new File(dir, "v.mp4").getAbsolutePath());
            // asSubclass throws ClassCastException if a manifest entry is not an Activity, failing
            // the test on that name.
            Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            assertNotNull(info.name, a.getWindow().getDecorView());
        }
        // layouts that only dialogs and panels inflate
        for (Field f : R.layout.class.getFields()) {
            // getInt(null) reads each static layout id; inflating with a null parent builds the
            // view tree without attaching it.
            assertNotNull(f.getName(), LayoutInflater.from(app).inflate(f.getInt(null), null));
        }
    }

    @Test
    public void videoViewerPlaysTheFileItIsGiven() {
        // The file is never created; the check is only that the viewer passes this exact path on
        // and starts playback.
        String path = new File(App.photoFile(), "V1/房屋照片/V1_房屋照片_1.mp4").getAbsolutePath();
        VideoViewActivity viewer = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent(app, VideoViewActivity.class).putExtra("VideoPath", path)).setup().get();
        CustomVideoView video = viewer.findViewById(R.id.videoView);
        assertEquals(path, shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
    }

    private UserCenterActivity centre() {
        // Builds a new centre on each call, so its controls show whatever SpUtils holds at that
        // moment.
        return Robolectric.buildActivity(UserCenterActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void userInfoIsEditedAndTheCentreShowsItOnReturn() {
        // Seeds the values the centre and the user info screen read when they are created.
        SpUtils.putString("userName", "张三");
        SpUtils.putString("instName", "某县自然资源局");
        SpUtils.putString("phoneNumber", "13800000000");
        UserCenterActivity centre = centre();
        assertEquals("张三", text(centre, R.id.tv_username));
        centre.findViewById(R.id.line_user).performClick();
        // The info screen is started for a result, which is how the centre learns to refresh.
        IntentForResult started = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals(UserInfoActivity.class.getName(), started.intent.getComponent().getClassName());

        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, started.intent).setup().get();
        EditText name = info.findViewById(R.id.et_username);
        EditText phone = info.findViewById(R.id.et_Phone);
        assertEquals("张三", name.getText().toString());
        assertEquals("某县自然资源局", text(info, R.id.et_Companyame));
        name.setText("李四");
        phone.setText("13900000000");
        // Saving writes the edited fields to SpUtils and finishes with RESULT_OK.
        info.findViewById(R.id.topbar_right).performClick();      // 保存
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals("李四", SpUtils.getString("userName", ""));
        assertEquals("13900000000", SpUtils.getString("phoneNumber", ""));

        // Passing the info screen's result back makes the centre reread SpUtils and show the new
        // name and phone.
        shadowOf(centre).receiveResult(started.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals("李四", text(centre, R.id.tv_username));
        assertEquals("13900000000", text(centre, R.id.tv_phone_number));
    }

    @Test
    public void centreSettingsAreStoredAndShownAgain() {
        UserCenterActivity centre = centre();
        Switch upper = centre.findViewById(R.id.swUpperCase);
        Switch order = centre.findViewById(R.id.swOrderType);
        Spinner orderBy = centre.findViewById(R.id.spOrderBy);
        String[] keys = app.getResources().getStringArray(R.array.spOrderByKey);
        // The labels and keys arrays must be the same length, so a spinner position maps straight
        // to a stored key.
        assertEquals(keys.length, app.getResources().getStringArray(R.array.spOrderBy).length);

        upper.performClick();
        assertTrue(SpUtils.getBoolean("IsUpperCase", false));
        order.performClick();
        assertEquals("asc", SpUtils.getString("OrderType", ""));
        // Reset to false so the next assertion shows that switching order type sets "IsRefresh"
        // again.
        SpUtils.putBoolean("IsRefresh", false);
        order.performClick();
        assertEquals("desc", SpUtils.getString("OrderType", ""));
        assertTrue(SpUtils.getBoolean("IsRefresh", false));
        // The third click leaves the switch checked (off, asc, desc, asc), which the new centre
        // must show.
        order.performClick();
        orderBy.setSelection(2);
        // Spinner selection callbacks are posted, so the main looper must idle before the key is
        // stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(keys[2], SpUtils.getString("OrderByField", ""));

        UserCenterActivity again = centre();
        assertTrue(((Switch) again.findViewById(R.id.swUpperCase)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.swOrderType)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.spOrderBy)).getSelectedItemPosition());
        upper = again.findViewById(R.id.swUpperCase);
        upper.performClick();
        // Reading with default true proves false was actually written, not just absent.
        assertFalse(SpUtils.getBoolean("IsUpperCase", true));
    }

    private static ParcelTable parcel(String number) {
        ParcelTable p = new ParcelTable();
        p.setParcelNumber(number);
        // Saves a LitePal row holding only the parcel number.
        p.save();
        return p;
    }

    private static List<String> parcels() {
        List<String> numbers = new ArrayList<>();
        for (ParcelTable p : LitePal.findAll(ParcelTable.class)) numbers.add(p.getParcelNumber());
        return numbers;
    }

    @Test
    public void resetDataNeedsSharingAndKeepsParcelsThatHaveAFolder() {
        // Only R2 gets a folder under App.photoFile; reset must keep rows that have one.
        parcel("R1");
        parcel("R2");
        new File(App.photoFile(), "R2").mkdir();
        UserCenterActivity centre = centre();
        centre.findViewById(R.id.tvDeleteData).performClick();
        // Without "share_flag" the delete row only shows the toast: no dialog opens and both rows
        // stay.
        assertEquals("对不起，你没有此功能的操作权限！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, parcels().size());

        SpUtils.putBoolean("share_flag", true);
        centre.findViewById(R.id.tvDeleteData).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // 取消
        // Idling lets anything the cancel posted run before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, parcels().size());
        centre.findViewById(R.id.tvDeleteData).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // 确定
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("重置成功！", ShadowToast.getTextOfLatestToast());
        // After confirming, R1 is deleted and R2, which has a folder, is kept.
        assertEquals(List.of("R2"), parcels());
    }

    @Test
    public void agreementLinksInTheCentreOpenTheirTexts() {
        UserCenterActivity centre = centre();
        TextView links = centre.findViewById(R.id.tvUserAgreement);
        Spanned text = (Spanned) links.getText();
        // Spans sit at fixed offsets: the agreement title fills 0 to 4, the privacy title 6 to 11.
        assertEquals("《农房》", text.subSequence(0, 4).toString());
        assertEquals("隐私权政策", text.subSequence(6, 11).toString());
        text.getSpans(0, 4, ClickableSpan.class)[0].onClick(links);
        // Each span starts a screen told which text to show through the dataType extra.
        assertEquals("yhxy", shadowOf(centre).getNextStartedActivity().getStringExtra("dataType"));
        text.getSpans(6, 11, ClickableSpan.class)[0].onClick(links);
        assertEquals("user", shadowOf(centre).getNextStartedActivity().getStringExtra("dataType"));
    }

    @Test
    public void updateDownloadReportsProgressAndOffersTheInstallWhenDone() {
        ActivityController<UserCenterActivity> controller = Robolectric.buildActivity(UserCenterActivity.class).setup();
        UserCenterActivity centre = controller.get();
        int[] seen = new int[2];
        // Records the last done and total byte counts the download manager reports.
        centre.mDownloadManager.setUpdateListener((done, total) -> { seen[0] = done; seen[1] = total; });
        centre.mDownloadManager.downloadApk("http://license.example/nfdc.apk", "农房调查拍照", "软件更新");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // downloadApk must enqueue exactly one request with the system DownloadManager.
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("http://license.example/nfdc.apk", download.getUri().toString());

        download.setTotalSize(1000);
        download.setBytesSoFar(400);
        download.setStatus(DownloadManager.STATUS_RUNNING);
        downloadsChanged();
        // A running download at 400 of 1000 bytes reports those numbers but offers no install yet.
        assertArrayEquals(new int[] {400, 1000}, seen);
        assertNull(shadowOf(centre).getNextStartedActivity());

        controller.pause();                       // not watched while paused
        download.setBytesSoFar(1000);
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        downloadsChanged();
        // Still 400: while paused the centre does not watch for download changes.
        assertEquals(400, seen[0]);
        controller.resume();                      // caught up on return, and the install offered
        // On resume the centre reads the finished download and starts the install for its
        // destination.
        assertArrayEquals(new int[] {1000, 1000}, seen);
        Intent install = shadowOf(centre).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(download.getDestination(), install.getData());
    }

    /**
     * Signals a change on the downloads content URI, then idles the main looper so any content
     * observer registered for it runs before the test continues.
     */
    private void downloadsChanged() {
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/1"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
