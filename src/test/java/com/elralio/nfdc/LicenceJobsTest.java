/*
 * Covers the licence and registration screens, the version check and the rules for licence files,
 * under Robolectric. StandInServer is started before each test and answers the app's network
 * calls. Asynchronous outcomes are observed through the app's log lines under App.AppName, the
 * latest toast, dialogs and started intents, each awaited with TestEnv.waitFor. calls() swaps
 * OkGo's private static client for one that records every request URL. tearDown clears that field
 * and sets the server's version back to 1 / 1.0, so a test that raises the version does not affect
 * the next one.
 */
package com.elralio.nfdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.nfdc.utils.SpUtils;
import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 3, 4, 20 (server rows) and 23, which talk to the stand-in server, and the licence rules. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {
    /**
     * The application TestEnv.prepare returns. It is used for system services, the files directory
     * and the content resolver.
     */
    private Application app;

    @Before
    public void setUp() {
        StandInServer.start();
        app = TestEnv.prepare();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the version that newerVersion() raises. Setting the static client field to null
        // drops any recording client that calls() installed.
        StandInServer.settings.setProperty("version.code", "1");
        StandInServer.settings.setProperty("version.name", "1.0");
        okGoClient().set(null, null);
    }

    private static Field okGoClient() throws Exception {
        // Reflection on OkGo's private static field "client". The null target in set(null, …)
        // works only because the field is static.
        Field client = OkGo.class.getDeclaredField("client");
        client.setAccessible(true);
        return client;
    }

    /** The addresses of the app's calls from now on, seen by the OkHttp client behind OkGo. */
    private static List<HttpUrl> calls() throws Exception {
        // A CopyOnWriteArrayList, because OkHttp may run asynchronous calls on its own threads
        // while the test thread reads the list.
        List<HttpUrl> urls = new CopyOnWriteArrayList<>();
        // The new client is built from the current one, so it keeps its settings, plus one
        // application interceptor that records the URL and proceeds unchanged. Only calls made
        // after this point are seen.
        okGoClient().set(null, OkGo.client().newBuilder().addInterceptor(chain -> {
            urls.add(chain.request().url());
            return chain.proceed(chain.request());
        }).build());
        return urls;
    }

    private static boolean logged(String text) {
        // Substring match over every item logged under App.AppName, so "Response: 10001" also
        // matches longer messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(App.AppName)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void newerVersion() {
        // Code 2 is above the code 1 that tearDown restores, which makes the app offer an update
        // named 1.1.
        StandInServer.settings.setProperty("version.code", "2");
        StandInServer.settings.setProperty("version.name", "1.1");
    }

    private static AlertDialog dialogShown() {
        // The version answer arrives asynchronously, so this waits until a dialog both exists and
        // is showing.
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Job 3
    @Test
    public void index2RegistersOrRefreshesStaleLicence() {
        // With nothing stored, Index2Activity sends the user to RegisterActivity and finishes
        // itself.
        Index2Activity first = Robolectric.buildActivity(Index2Activity.class).setup().get();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SpUtils.putString("userName", "张三");
        SpUtils.putString("instName", "县自然资源局");
        SpUtils.putString("phoneNumber", "13812345678");
        SpUtils.putString("ThisDeviceId", ChLicence.md5(ChLicence.deviceID(app)));
        // Three days back, 3 × 86400000 ms, formatted to the day only. With user data and a
        // matching hashed device id stored, the activity stays open and contacts the server, whose
        // reply 10001 is logged.
        SpUtils.putString("Update_time", day.format(new Date(new Date().getTime() - 3L * 86400000)));
        Index2Activity a = Robolectric.buildActivity(Index2Activity.class).setup().get();
        TestEnv.waitFor(() -> logged("Response: 10001 / 授权申请已提交，等待审核"));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        ShadowLog.clear();
        // The refresh control repeats the call. The log is cleared first so the wait below sees
        // only the new reply.
        a.findViewById(R.id.llUpdate).performClick();
        TestEnv.waitFor(() -> logged("Response: 10001"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as offline. The refresh then refuses at once
        // with a toast instead of calling.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.llUpdate).performClick();
        assertEquals("请检查网络设置！", toast());
    }

    // Job 4
    @Test
    public void registerChecksFormThenShowsRefusal() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText name = a.findViewById(R.id.et_username), unit = a.findViewById(R.id.et_Companyame),
                phone = a.findViewById(R.id.et_Phone);
        Button button = a.findViewById(R.id.requestButton);
        // Each step fills the three fields and expects the toast of the first rule that fails. The
        // checks therefore run in this order: empty name, special character, unit, empty phone,
        // phone format (10 digits refused, 11 accepted), then the agreement box.
        String[][] steps = {
                {"", "", "", "请输入用户名"},
                {"张@三", "", "", "用户名中包含特殊字符，请输入正确的用户名"},
                {"张三", "", "", "请输入单位名"},
                {"张三", "县自然资源局", "", "请输入手机号"},
                {"张三", "县自然资源局", "1381234567", "请输入正确的手机号"},
                {"张三", "县自然资源局", "13812345678", "未获得用户协议许可"}};
        for (String[] s : steps) {
            name.setText(s[0]);
            unit.setText(s[1]);
            phone.setText(s[2]);
            button.performClick();
            assertEquals(s[3], toast());
        }

        ((CheckBox) a.findViewById(R.id.cbUser_Agree)).setChecked(true);
        button.performClick();
        // While the request is out the button shows its busy text. After the reply it returns to
        // its normal label, the message label shows the server's text, and the screen stays open.
        assertEquals("申请中...", button.getText().toString());
        TextView label = a.findViewById(R.id.messageLabel);
        TestEnv.waitFor(() -> "授权申请已提交，等待审核".equals(label.getText().toString()));
        assertEquals("申请授权", button.getText().toString());
        assertFalse(a.isFinishing());

        // The two agreement links open UseproActivity with dataType "user" and "pay" respectively.
        a.findViewById(R.id.tvUser_Agree).performClick();
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(UseproActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("user", terms.getStringExtra("dataType"));
        a.findViewById(R.id.tvPay_Agree).performClick();
        assertEquals("pay", shadowOf(a).getNextStartedActivity().getStringExtra("dataType"));
    }

    // Job 20: 检查版本, current and then newer with the download started
    @Test
    public void userCentreChecksVersion() throws Exception {
        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        TextView check = a.findViewById(R.id.tvCheckVersionNumber);
        List<HttpUrl> calls = calls();
        // The first check finds nothing newer and toasts. The first recorded call must be https.
        check.performClick();
        TestEnv.waitFor(() -> "当前已是最新版本".equals(toast()));
        assertTrue(calls.get(0).isHttps());     // the answer that names the download comes over TLS

        newerVersion();
        check.performClick();
        // After the server's version is raised, a dialog titled with the new version name appears.
        // Its positive button must hand exactly one request to DownloadManager, for the server's
        // version.url.
        AlertDialog d = dialogShown();
        assertEquals("发现新版本1.1", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        TestEnv.waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        assertEquals(StandInServer.settings.getProperty("version.url"),
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    // Job 20: the invite code is taken once, another one refused; refreshing sends the licence request
    @Test
    public void userCentreInviteCodeAndRefresh() {
        // a device of its own, so that codes from earlier runs in this JVM do not count
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d" + System.nanoTime());
        // Rerun after ANDROID_ID changes, so the licence code works with the new id before the
        // activity starts.
        ChLicence.init(app);
        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        String[][] tries = {{"AB12CD", "填写成功"}, {"ZZ9999", "已填写过邀请码，不能更改"}};
        for (String[] t : tries) {
            // Reset so that the wait below cannot be met by the previous try's toast.
            ShadowToast.reset();
            a.findViewById(R.id.btnInputInvitation).performClick();
            AlertDialog d = dialogShown();
            ((EditText) d.findViewById(R.id.tvcode)).setText(t[0]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestEnv.waitFor(() -> t[1].equals(toast()));
            // Checked after each try: the first code is stored as PromoCode, and the refused
            // second one leaves it unchanged.
            assertEquals("AB12CD", SpUtils.getString("PromoCode", ""));
        }

        a.findViewById(R.id.tvRefresh).performClick();
        TestEnv.waitFor(() -> logged("Response: 10001"));
    }

    // Job 23
    @Test
    public void mainOffersUpdateAtStart() throws Exception {
        newerVersion();
        List<HttpUrl> calls = calls();
        // MainActivity checks the version as it starts. With the server at 1.1 it shows the update
        // dialog, and its first call is https.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("发现新版本1.1", shadowOf(dialogShown()).getTitle().toString());
        assertTrue(calls.get(0).isHttps());
    }

    private File licence(String appIdMd5, String deviceId) throws IOException {
        // Always the same file name in the files directory, so each call overwrites the previous
        // licence. Only the app-id hash and the device id vary, and the result code 10000 and the
        // validity fields are fixed.
        File f = new File(app.getFilesDir(), "chlicence");
        String json = "{\"result_code\":10000,\"user_name\":\"张三\",\"inst_name\":\"县自然资源局\",\"app_id_md5\":\""
                + appIdMd5 + "\",\"device_id\":\"" + deviceId + "\",\"time_start\":\"2024-01-01 00:00:00\","
                + "\"time_end\":\"2099-01-01 00:00:00\"}";
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    // The rules the licence rests on: md5 in 32 hex digits, a licence for another app or device fails
    // and stores nothing, an unreadable licence file is an IOException.
    @Test
    public void licenceRules() throws IOException {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ChLicence.md5("abc"));
        // The second hash starts with eight zeros, so md5 must pad its hex to 32 digits rather
        // than drop leading zeros.
        assertEquals("0000000018e6137ac2caab16074784a6", ChLicence.md5("jk8ssl"));
        ChLicence.init(app);
        // After init, ThisDeviceId must equal the md5 of this fixed string.
        assertEquals(ChLicence.md5("5f3c0a9e71d2b846"), ChLicence.ThisDeviceId);

        // A licence for another app still parses, and its start time comes back as the day part
        // only, yet check() fails. A licence for another device fails the same way, and neither
        // one sets share_flag.
        ChLicence other = new ChLicence(licence(ChLicence.md5("another.app"), ChLicence.ThisDeviceId));
        assertEquals("2024-01-01", other.getAuthorizedStime());
        assertFalse(other.check());
        assertFalse(new ChLicence(licence(ChLicence.md5(ChLicence.ThisAppId), ChLicence.md5("other"))).check());
        assertFalse(SpUtils.getBoolean("share_flag", false));

        // null means the file is deleted. The other two are text that is not JSON and JSON holding
        // only the code. Each must make the constructor throw an IOException that carries a
        // message.
        for (String garbled : new String[]{null, "not a licence", "{\"result_code\":10000}"}) {
            File f = new File(app.getFilesDir(), "garbled");
            if (garbled == null) f.delete();
            else try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(garbled.getBytes(StandardCharsets.UTF_8));
            }
            try {
                new ChLicence(f);
                fail("read " + garbled);
            } catch (IOException expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }
}
