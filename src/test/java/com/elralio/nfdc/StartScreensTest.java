/*
 * Robolectric tests of the first-start consent dialog, the agreement text screen and the help
 * page. setUp calls TestEnv.prepare before each test. Activities are built and fully set up with
 * Robolectric. Intents they start are read back from the activity's shadow in the order they were
 * started. Consent is checked through the "isAuthorize" value read with SpUtils.
 */
package com.elralio.nfdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.elralio.nfdc.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 (first start), 2 (agreement texts) and 19 (help). */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    /**
     * Set again by setUp before every test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestEnv.prepare();
    }

    /**
     * Asserts that exactly one ClickableSpan overlaps the range and that it begins at start (its
     * end is not checked), then returns the covered text. For example, 110 to 116 covers six
     * characters, 《用户协议》.
     */
    private static String linkText(TextView view, int start, int end) {
        // Throws ClassCastException if the text carries no spans and so is not Spanned.
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(start, end, ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        return text.subSequence(start, end).toString();
    }

    @Test
    public void firstStartAsksConsentWithBothLinksAndAgreeingGoesOn() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The dialog IndexActivity showed during setup, which is the consent prompt when nothing
        // has been agreed yet.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.index_id);
        assertEquals("《用户协议》", linkText(text, 110, 116));
        assertEquals("《隐私政策》", linkText(text, 117, 123));

        ((Spanned) text.getText()).getSpans(110, 116, ClickableSpan.class)[0].onClick(text);
        // getNextStartedActivity removes the intent it returns, so the next call sees the intent
        // started after it.
        assertEquals("yhxy", shadowOf(index).getNextStartedActivity().getStringExtra("dataType"));
        ((Spanned) text.getText()).getSpans(117, 123, ClickableSpan.class)[0].onClick(text);
        Intent policy = shadowOf(index).getNextStartedActivity();
        assertEquals(UseproActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("user", policy.getStringExtra("dataType"));

        // The negative button is the agree action and the positive one declines, as the labels in
        // both tests show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 同意
        // Lets work posted by the click handler run before the stored value and started activity
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing stores "0". Declining stores nothing, so the default "" comes back in
        // decliningClosesWithoutConsent.
        assertEquals("0", SpUtils.getString("isAuthorize", ""));
        assertEquals(Index2Activity.class.getName(),
                shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertTrue(index.isFinishing());

        // Once agreed, a later start goes straight on.
        IndexActivity again = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The stored consent lasts for the rest of this test, so a new IndexActivity skips the
        // dialog and starts Index2Activity at once.
        assertEquals(Index2Activity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningClosesWithoutConsent() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 暂不使用
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(index.isFinishing());
        assertNull(shadowOf(index).getNextStartedActivity());
        assertEquals("", SpUtils.getString("isAuthorize", ""));
    }

    /**
     * Builds and sets up UseproActivity with the given dataType extra, which selects the text it
     * shows.
     */
    private UseproActivity usepro(String dataType) {
        return Robolectric.buildActivity(UseproActivity.class,
                new Intent(app, UseproActivity.class).putExtra("dataType", dataType)).setup().get();
    }

    @Test
    public void agreementScreenShowsTheTextAskedForAndLeftButtonCloses() {
        String shown = ((TextView) usepro("yhxy").findViewById(R.id.tvUseProCon)).getText().toString();
        assertEquals(app.getString(R.string.user_agreement), shown);
        shown = ((TextView) usepro("user").findViewById(R.id.tvUseProCon)).getText().toString();
        assertEquals(app.getString(R.string.UserProCon1), shown);
        UseproActivity pay = usepro("pay");
        String payTerms = ((TextView) pay.findViewById(R.id.tvUseProCon)).getText().toString();
        // The "pay" text is compared with no string resource here, so it is only checked to be
        // non-empty and to differ from the other two texts.
        assertTrue(payTerms.length() > 0);
        assertNotEquals(app.getString(R.string.user_agreement), payTerms);
        assertNotEquals(app.getString(R.string.UserProCon1), payTerms);

        pay.findViewById(R.id.topbar_left).performClick();
        assertTrue(pay.isFinishing());
    }

    /**
     * Builds a fresh HelpActivity on each call, so it sees the connectivity state at that moment.
     * getLastLoadedUrl gives null if nothing was loaded.
     */
    private String helpUrl() {
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        WebView web = help.get().findViewById(R.id.webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void helpLoadsOnlinePageWhenConnectedElseTheBundledOne() throws Exception {
        assertEquals("https://app.example/nfdc/webhelp/index.html", helpUrl());
        // Clearing the active network makes the app see no connection on the next helpUrl call.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("file:///android_asset/webHelp/index.html", helpUrl());
        // open throws IOException if the bundled page is missing, so this line also proves that
        // the offline page exists.
        app.getAssets().open("webHelp/index.html").close();
    }
}
