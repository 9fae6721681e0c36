/*
 * Drives the purchase screens, the photo viewer, the main banner and the user centre under
 * Robolectric, and checks what each hands to WeChat, the share chooser, the crop screen and the
 * clipboard. WeChat calls are observed only through log entries under WXAPIFactory.LogTag:
 * lastWeChatLog and assertShared read the newest entry, and weChatAnswer waits for a pay entry,
 * then runs the result screen from the next started intent. Preferences in SpUtils carry state
 * between screens: a paid answer sets "pay_flag", a later resume of the register screen reads it,
 * and "share_flag" changes what the order button does first.
 */
package com.elralio.nfdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.nfdc.utils.SpUtils;
import com.elralio.nfdc.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 (purchase), 17 (photo viewer), 22 (banner) and the user centre's shares (20). */
@RunWith(RobolectricTestRunner.class)
public class PayShareCropTest {
    /**
     * Set again before every test from TestEnv.prepare; used for string resources, the
     * application's shadow (which records activities started at app level) and system services.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the environment TestEnv.prepare gives
        // rather than what an earlier test left behind.
        app = TestEnv.prepare();
    }

    /** The last share or payment the WeChat stand-in logged. */
    private static String lastWeChatLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(WXAPIFactory.LogTag);
        // Gives "" when nothing is logged, so a test can prove no share or order reached WeChat by
        // comparing with the empty string, as the register test does.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    private void assertShared(int scene) {
        // Compares the whole logged line, not only the scene: title and URL come from msg_title
        // and msg_webpageUrl, so a share with the right scene but other content still fails. The
        // tests use scene 0 for the chat taps and 1 for the moments taps.
        assertEquals("share scene=" + scene + " title=" + app.getString(R.string.msg_title)
                + " url=" + app.getString(R.string.msg_webpageUrl), lastWeChatLog());
    }

    /** WeChat's answer to the order just handed to it: the result screen, run with WeChat's intent. */
    private WXPayEntryActivity weChatAnswer() {
        // Polls because the pay entry is logged only after the order has gone to the server the
        // test started; the prefix accepts only a pay entry with the expected appId and a prepayId
        // beginning with "wx".
        TestEnv.waitFor(() -> lastWeChatLog().startsWith("pay appId=wx0000000000000000 prepayId=wx"));
        // The answer is taken from the application's shadow; checking its class stops a test from
        // running some other intent that happened to be started next.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // setup runs create, start and resume, so the result screen handles WeChat's intent as it
        // would on a real launch.
        return Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
    }

    /**
     * Depth-first search in child order, testing the root before its children; returns the first
     * match, or null when no view in the tree passes.
     */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View text(View root, String text) {
        // Matches only a TextView whose whole text equals the label; Button is a TextView
        // subclass, so button labels are found too.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void orderPayNeedsTheTickPostsTheOrderAndWeChatAnswersUnpaid() {
        standin.StandInServer.start();
        OrderPayActivity pay = Robolectric.buildActivity(OrderPayActivity.class).setup().get();
        // The agreement box is still unticked here, so the click must only show the toast and
        // start nothing.
        pay.findViewById(R.id.btnllPay).performClick();
        assertEquals("未获得协议许可", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((CheckBox) pay.findViewById(R.id.cbPay_Agree)).setChecked(true);
        pay.findViewById(R.id.llpayOrder).performClick();
        // Without a response bundle the answer is not a payment: the result screen finishes,
        // "pay_flag" stays false and the order screen has already finished.
        WXPayEntryActivity result = weChatAnswer();
        assertTrue(result.isFinishing());
        assertFalse(SpUtils.getBoolean("pay_flag", false));
        assertTrue(pay.isFinishing());

        // Still licensed: the question comes first, and only 确定 orders.
        SpUtils.putBoolean("share_flag", true);
        // Clearing the log makes weChatAnswer wait for this second order's pay entry instead of
        // matching the first one.
        ShadowLog.clear();
        pay = Robolectric.buildActivity(OrderPayActivity.class).setup().get();
        ((CheckBox) pay.findViewById(R.id.cbPay_Agree)).setChecked(true);
        pay.findViewById(R.id.btnllPay).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("使用权限未过期，你确定要继续购买么！", shadowOf(question).getMessage().toString());
        // Only the positive button goes on to order; the pay entry waited for next proves it did.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        weChatAnswer();
        assertFalse(SpUtils.getBoolean("pay_flag", false));
    }

    @Test
    public void registerPayRowOrdersAndAPaymentAsksForTheLicenceAgain() {
        standin.StandInServer.start();
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity register = controller.get();
        ((EditText) register.findViewById(R.id.et_username)).setText("张三");
        ((EditText) register.findViewById(R.id.et_Companyame)).setText("城关镇");
        ((EditText) register.findViewById(R.id.et_Phone)).setText("13812345678");
        ((CheckBox) register.findViewById(R.id.cbUser_Agree)).setChecked(true);
        // Only the user agreement is ticked, and the pay row also needs cbPay_Agree, so nothing
        // may reach WeChat.
        register.findViewById(R.id.llpay).performClick();
        assertEquals("未获得协议许可", ShadowToast.getTextOfLatestToast());
        assertEquals("", lastWeChatLog());

        ((CheckBox) register.findViewById(R.id.cbPay_Agree)).setChecked(true);
        register.findViewById(R.id.llpay).performClick();
        weChatAnswer();
        // A pause and resume runs the screen's resume step, which reads "pay_flag"; after an
        // unpaid answer the request button must not switch to its in-progress text.
        controller.pause().resume();
        assertFalse(SpUtils.getBoolean("pay_flag", false));
        TextView button = register.findViewById(R.id.requestButton);
        assertNotEquals("申请中...", button.getText().toString());

        // WeChat reports a payment: errCode 0.
        BaseResp paid = new BaseResp();
        paid.errCode = 0;
        Bundle extras = new Bundle();
        // toBundle writes errCode into the extras, which is how the result screen receives
        // WeChat's answer.
        paid.toBundle(extras);
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent(app, WXPayEntryActivity.class).putExtras(extras)).setup().get();
        assertTrue(result.isFinishing());
        // errCode 0 is the paid case, and only it sets "pay_flag".
        assertTrue(SpUtils.getBoolean("pay_flag", false));
        // The next resume sees the flag, starts the licence request (button shows 申请中...) and
        // clears the flag, so a further resume would not ask again.
        controller.pause().resume();
        assertEquals("申请中...", button.getText().toString());
        assertFalse(SpUtils.getBoolean("pay_flag", false));
        // Waits for the request to complete, which replaces the in-progress text.
        TestEnv.waitFor(() -> !"申请中...".equals(button.getText().toString()));
    }

    /**
     * Sends a single ACTION_DOWN at the given fraction of the window width and at half its height,
     * with no ACTION_UP; the viewer's paging is judged from that one event.
     */
    private static void tap(Activity activity, float fraction) {
        View screen = activity.getWindow().getDecorView();
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, screen.getWidth() * fraction, screen.getHeight() / 2f, 0);
        activity.dispatchTouchEvent(down);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        down.recycle();
    }

    @Test
    public void photoViewerPagesSharesAndEditsThePhoto() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "nfdc/P1/房屋");
        // mkdirs returns false when the folder already exists, so this assertion also checks that
        // the test starts from empty storage.
        assertTrue(dir.mkdirs());
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        File photo = new File(dir, "b.jpg");
        byte[] before = Files.readAllBytes(photo.toPath());
        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app, PhotoViewActivity.class).putExtra(PhotoViewActivity.PhotoPath, photo.getPath())).setup();
        PhotoViewActivity viewer = controller.get();
        View screen = viewer.getWindow().getDecorView();
        // Titles read "name [i/3]"; one digit is enough because the folder holds exactly three
        // files.
        Predicate<View> titled = v -> v instanceof TextView && ((TextView) v).getText().toString().matches(".* \\[\\d/3\\]");
        TextView title = (TextView) find(screen, titled);
        String shown = title.getText().toString();
        assertTrue(shown, shown.startsWith("b.jpg ["));
        // "b.jpg [" is seven characters, so index 7 is the position digit: for "b.jpg [2/3]", at
        // is 2.
        int at = shown.charAt(7) - '0';

        tap(viewer, 0.9f);
        String next = title.getText().toString();
        assertFalse(next.startsWith("b.jpg"));
        // A right-side tap moves one photo on and wraps after the last: at 2 expects [3/3], at 3
        // expects [1/3].
        assertTrue(next, next.endsWith("[" + (at % 3 + 1) + "/3]"));
        tap(viewer, 0.5f);
        // A tap in the middle must not page.
        assertEquals(next, title.getText().toString());
        tap(viewer, 0.1f);
        // A left-side tap goes back, so b.jpg is shown again and the share and edit below act on
        // it.
        assertEquals(shown, title.getText().toString());

        text(screen, "分享").performClick();
        ShadowActivity shadow = shadowOf(viewer);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps an ACTION_SEND whose stream is the file URI of the photo now shown.
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));

        text(screen, "编辑").performClick();
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // Editing starts the crop screen for a result under UCrop.REQUEST_CROP; that request code
        // is what routes the result back.
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        Activity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // Running the crop screen with the viewer's intent finishes it with RESULT_OK and a result
        // intent whose data is the cropped output file.
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        Intent data = shadowOf(cropScreen).getResultIntent();
        File edited = new File(data.getData().getPath());
        byte[] cropped = Files.readAllBytes(edited.toPath());
        assertFalse(Arrays.equals(before, cropped));

        controller.recreate();                  // the system recreates the viewer while the crop screen is open
        // The result reaches the recreated viewer, which copies the cropped bytes over b.jpg,
        // deletes the crop output and still titles b.jpg, so the photo path outlives recreation.
        shadowOf(controller.get()).receiveResult(crop.intent, Activity.RESULT_OK, data);
        assertFalse(edited.exists());
        assertArrayEquals(cropped, Files.readAllBytes(photo.toPath()));
        title = (TextView) find(controller.get().getWindow().getDecorView(), titled);
        assertEquals(shown, title.getText().toString());
    }

    @Test
    public void bannerTilesShareOpenThePayScreenAndCopyTheServiceNumber() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // no version check
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup banner = main.findViewById(R.id.loop_viewpager);
        // The banner must hold exactly four pages, one per tile clicked below.
        assertEquals(4, banner.getChildCount());

        clickTile(banner, "微信分享");
        assertShared(0);
        clickTile(banner, "朋友圈分享");
        assertShared(1);
        clickTile(banner, "微信支付");
        // The pay tile does not order directly; it opens OrderPayActivity.
        assertEquals(OrderPayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickTile(banner, "联系客服");
        // The service tile copies a fixed number to the clipboard and confirms with a toast.
        assertEquals("12345678", ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getText().toString());
        assertEquals("已复制客服QQ到系统剪贴板", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Looks through the banner's current child pages for the one whose loop_text equals the label
     * and clicks that page's loop_icon; a missing label throws an AssertionError naming it, so a
     * renamed tile fails plainly.
     */
    private static void clickTile(ViewGroup banner, String label) {
        for (int i = 0; i < banner.getChildCount(); i++) {
            View page = banner.getChildAt(i);
            if (label.equals(((TextView) page.findViewById(R.id.loop_text)).getText().toString())) {
                page.findViewById(R.id.loop_icon).performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + label);
    }

    @Test
    public void userCentreSharesToChatAndMoments() {
        // The centre's two share rows log the same message as the banner tiles: llwxfx with scene
        // 0, llpyqfx with scene 1.
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        centre.findViewById(R.id.llwxfx).performClick();
        assertShared(0);
        centre.findViewById(R.id.llpyqfx).performClick();
        assertShared(1);
    }
}
