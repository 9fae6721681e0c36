/*
 * Drives MainActivity's parcel browser under Robolectric: capturing photos and videos, importing
 * pictures, browsing, renaming, deleting, editing parcel information, the free parcel limit and
 * the order rules of LitePal queries. Each test first stores ParcelTable rows and folders under
 * App.photoFile(), then start() builds the activity. Helpers find TextButtons by label,
 * ManagePanel list rows by their first TextView, and the rename panels' PopupEdit fields by
 * position. Camera and picker answers are played back with receiveResult, and dialog presses idle
 * the main looper. start() and a recreating capture() reassign controller and activity, so the
 * helpers always act on the current instance.
 */
package com.elralio.nfdc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elralio.nfdc.model.ParcelTable;
import com.elralio.nfdc.utils.SpUtils;
import com.elralio.nfdc.view.LinearPane;
import com.elralio.nfdc.view.PopupEdit;
import com.elralio.nfdc.view.TextButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6–13: the main screen and the parcel records behind it (MainActivity is started directly, behind the licence). */
@RunWith(RobolectricTestRunner.class)
public class ParcelJobsTest {
    /**
     * Kept so that reorder() can pause and resume the activity and capture() can recreate it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Root folder with one subfolder per parcel number and category folders beneath those.
     */
    private File top;

    @Before
    public void setUp() {
        Context app = TestEnv.prepare();
        // offline, so the update check at start (job 23) stays out of these tests
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        top = App.photoFile();
        // the device's media scanner, which Intent asks about file:// camera outputs (targetSdk < 30)
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** Answers a scan with the file's own Uri, so the camera writes to the app's file. */
    public static class MediaScanner extends ContentProvider {
        /**
         * The scanned path arrives as the call's second argument and is handed back as a file Uri
         * under EXTRA_STREAM. The other methods give empty answers.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return b;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mainScreen_showsItsPartsAndBringsFoldersAndRecordsInLine() {
        // Both mismatches are reconciled at start: P001 gets a row and P002 gets a folder. The
        // list shows P002 before P001.
        new File(top, "P001").mkdir();          // folder without a record
        parcel("P002", null);                   // record without a folder
        start();
        View root = activity.getWindow().getDecorView();
        assertTrue(views(root, TextView.class).stream().anyMatch(v -> App.AppName.equals(v.getText().toString())));
        for (String b : asList("帮助", "导出excel", "导入excel", "统计", "导入", "录像", "拍照")) button(root, b);
        // Exactly one LoopPanel in the whole window.
        assertEquals(1, views(root, LoopPanel.class).size());
        assertNotNull(record("P001"));
        assertTrue(new File(top, "P002").isDirectory());
        assertEquals(asList("P002", "P001"), rows());
        new File(top, "P003").mkdir();          // paid: the record made at start is listed too
        // With share_flag true, P003, added later, is listed after the restart and comes first.
        SpUtils.putBoolean("share_flag", true);
        start();
        assertEquals(asList("P003", "P002", "P001"), rows());
    }

    @Test
    public void takePhoto_filesItUnderParcelAndCategoryWithItsRecord() throws Exception {
        // Nine parcels exist, so A001 is the tenth and is allowed. Its camera answer arrives after
        // the screen is recreated; the temporary file is gone, and one numbered jpg sits under
        // A001/房产证 with its record.
        for (int i = 0; i < 9; i++) parcel("S0" + i, null);
        start();
        File temp = capture("拍照", true);
        confirm(panel(RenamePanel.class), "A001", "房产证");
        assertFalse(temp.exists());
        assertOneFile(new File(top, "A001/房产证"), "A001_房产证_\\d+\\.jpg");
        assertNotNull(record("A001"));

        capture("拍照");
        RenamePanel panel = panel(RenamePanel.class);
        // The same panel stays open after each refusal: an empty number and a number with a slash
        // are told apart by their toasts.
        confirm(panel, "", "其它");
        assertEquals("宗地号不能为空", ShadowToast.getTextOfLatestToast());
        confirm(panel, "a/b", "其它");
        assertEquals("宗地号包含特殊字符", ShadowToast.getTextOfLatestToast());
        // 10 parcels and no shares: a new parcel is refused, one whose folder exists is not
        confirm(panel, "B001", "其它");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("当前已使用宗地数:10"));
        assertNull(record("B001"));
        assertFalse(new File(top, "B001").exists());
        SpUtils.putBoolean("IsUpperCase", true);     // "s03" is the existing S03, not a second one
        views(panel, PopupEdit.class).get(7).textValue("小河");   // 东至 alone is saved too
        confirm(panel, "s03", "其它");
        assertOneFile(new File(top, "S03/其它"), "S03_其它_\\d+\\.jpg");
        // Still ten rows: the photo for S03 added none.
        assertEquals(10, LitePal.findAll(ParcelTable.class).size());
        assertEquals("小河", record("S03").getFieldEast());
    }

    @Test
    public void recordVideo_movesItUnderParcelAndCategoryWithItsRecord() throws Exception {
        for (int i = 0; i < 9; i++) parcel("S0" + i, null);
        start();
        // Video follows the photo flow, but the camera's file is moved rather than re-encoded, as
        // the length check below shows.
        File temp = capture("录像", true);
        confirm(panel(RenameVideoPanel.class), "V001", "房屋照片");
        assertFalse(temp.exists());
        File video = assertOneFile(new File(top, "V001/房屋照片"), "V001_房屋照片_\\d+\\.mp4");
        // 8 is the number of bytes capture() writes for a non-jpg output, so the move kept the
        // content intact.
        assertEquals(8, video.length());
        assertNotNull(record("V001"));

        capture("录像");
        confirm(panel(RenameVideoPanel.class), "V002", "房屋照片");
        // V002 would be the eleventh parcel and is refused. "v001" then reaches the existing V001
        // once upper-casing is on.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("当前已使用宗地数:10"));
        assertNull(record("V002"));
        SpUtils.putBoolean("IsUpperCase", true);
        RenameVideoPanel panel = panel(RenameVideoPanel.class);
        views(panel, PopupEdit.class).get(7).textValue("小河");
        confirm(panel, "v001", "其它");
        assertEquals(10, LitePal.findAll(ParcelTable.class).size());
        assertEquals("小河", record("V001").getFieldEast());

        capture("录像").delete();                   // the camera's file is gone: the move fails and is told
        confirm(panel(RenameVideoPanel.class), "V001", "其它");
        assertEquals("保存录像失败", ShadowToast.getTextOfLatestToast());
        // V001/其它 still holds only the video saved earlier, so the failed move left nothing
        // behind.
        assertOneFile(new File(top, "V001/其它"), "V001_其它_\\d+\\.mp4");
    }

    @Test
    public void recordVideo_firstUse_asksForTheCameraThenOpensTheVideoCamera() {
        // With the camera permission denied, the 录像 button asks for it. Granting it and feeding
        // the answer back must start ACTION_VIDEO_CAPTURE, so the request picks up again after the
        // answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        button(activity.getWindow().getDecorView(), "录像").performClick();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void photoAndVideoPanels_keepTheTapsOnTheirPreview() throws Exception {
        parcel("T1", null);
        start();
        capture("拍照");
        // The capture panel's preview lies over the first row. A tap there must not open T1, so
        // the top-level list stays as it was.
        tap(list().getChildAt(0));              // the preview lies over the row
        assertEquals(asList("T1"), rows());
        PopupEdit number = views(panel(RenamePanel.class), PopupEdit.class).get(0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // obtain(downTime, eventTime, action, x, y, metaState): a touch at (5, 5) inside the
            // number field, which opens a popup.
            number.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();   // closed before it took the focus
        // Runs work the panel may have delayed before the panel is cancelled. The same tap check
        // is then made over the video panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        button(panel(RenamePanel.class), "取消").performClick();
        capture("录像");
        tap(list().getChildAt(0));
        assertEquals(asList("T1"), rows());
    }

    @Test
    public void panelRows_drawTheirSeparatorsBetweenShownRowsOnly() {
        LinearPane rows = new LinearPane(RuntimeEnvironment.getApplication());
        // Four 10-pixel rows with top margin 2. Rows 0 and 2 are hidden with GONE, so rows 1 and 3
        // lie at 2–12 and 14–24. One separator is expected, none above the first shown row and
        // none for the hidden ones.
        rows.vertical();
        rows.showChildSepLine(true);
        // fillOrtho's result carries topMargin, which is set to 2 for each child.
        for (int i = 0; i < 4; i++) rows.fillOrtho(new View(rows.getContext()), 10).topMargin = 2;
        rows.getChildAt(0).setVisibility(View.GONE);
        rows.getChildAt(2).setVisibility(View.GONE);
        rows.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 100, 100);
        List<Float> lines = new ArrayList<>();
        // drawLine is overridden to record each line's starting y instead of drawing.
        rows.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) { lines.add(y0); }
        });
        assertEquals(asList(13f), lines);       // midway between the rows at 2–12 and 14–24
    }

    @Test
    public void takePhoto_forAnotherParcel_movesTheListThere_andBackPrefillAndInformationFollow() throws Exception {
        parcel("J1", "张三");
        parcel("J2", "李四");
        start();
        // Inside J1, a photo confirmed for J2 moves the list into J2/房屋照片. Back then goes up to
        // J2, whose only row is the category.
        click("J1");
        capture("拍照");
        confirm(panel(RenamePanel.class), "J2", "房屋照片");   // the list moves into J2/房屋照片, the panel closes itself
        activity.onBackPressed();
        assertEquals(asList("房屋照片"), rows());
        capture("拍照");
        RenamePanel panel = panel(RenamePanel.class);
        // The next capture pre-fills J2, and the information form opened from the category row
        // also shows J2, so the current parcel follows the last saved photo.
        assertEquals("J2", views(panel, PopupEdit.class).get(0).textValue());
        button(panel, "取消").performClick();
        longPress("房屋照片");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // 宗地信息
        press(DialogInterface.BUTTON_POSITIVE);
        View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("J2", ((TextView) form.findViewById(R.id.tx_zdh)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // real decoding: a file that is no picture gives no bitmap
    public void importPhoto_goesStraightIntoACategoryFolder_elseThroughRenamePanel() throws Exception {
        new File(top, "A/B").mkdirs();
        start();
        // Inside A/B, a picked jpeg goes straight in as A_B_<n>.jpg and is listed, with no panel.
        // One level up it goes through the rename panel, pre-filled with A.
        click("A");
        click("B");
        File picked = jpeg(new File(activity.getCacheDir(), "picked.jpg"));
        pick(picked);
        assertTrue(panels(RenamePanel.class).isEmpty());
        File copy = assertOneFile(new File(top, "A/B"), "A_B_\\d+\\.jpg");
        assertTrue(rows().contains(copy.getName()));

        activity.onBackPressed();               // up to nfdc/A: no category yet
        pick(picked);
        RenamePanel panel = panel(RenamePanel.class);
        assertEquals("A", views(panel, PopupEdit.class).get(0).textValue());
        confirm(panel, "A", "身份证");
        assertOneFile(new File(top, "A/身份证"), "A_身份证_\\d+\\.jpg");

        activity.onBackPressed();               // a file that is no picture is told, and the panel closes
        File text = new File(activity.getCacheDir(), "note.jpg");
        try (OutputStream os = new FileOutputStream(text)) {
            os.write("text".getBytes());
        }
        pick(text);
        panel = panel(RenamePanel.class);
        // The text file fails to decode, so confirming toasts. The panel stays open until it is
        // cancelled.
        confirm(panel, "A", "其它");
        assertEquals("调整图片失败", ShadowToast.getTextOfLatestToast());
        button(panel, "取消").performClick();
        assertTrue(panels(RenamePanel.class).isEmpty());
    }

    @Test
    public void browse_listsParcelsInTheChosenOrder_thenFoldersAndFiles() throws Exception {
        // Names a, c and b give a Name order (B2, C3, A1) that differs from the number order (A1,
        // B2, C3).
        parcel("B2", "a");
        parcel("A1", "c");
        parcel("C3", "b");
        SpUtils.putString("OrderByField", "ParcelNumber");
        SpUtils.putString("OrderType", "asc");
        start();
        assertEquals(asList("A1", "B2", "C3"), rows());
        // Each reorder stores a new field and direction, and the list reloads on resume.
        reorder("ParcelNumber", "desc");
        assertEquals(asList("C3", "B2", "A1"), rows());
        reorder("Name", "asc");
        assertEquals(asList("B2", "C3", "A1"), rows());

        File dir = new File(top, "A1/房屋照片");
        jpeg(new File(dir, "a.jpg"));
        new File(dir, "v.mp4").createNewFile();
        click("A1");
        assertEquals(asList("房屋照片"), rows());
        click("房屋照片");
        // Files open by their type: the jpg starts PhotoViewActivity and the mp4 starts
        // VideoViewActivity, each given the absolute path.
        click("a.jpg");
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(new File(dir, "a.jpg").getAbsolutePath(), photo.getStringExtra("PhotoPath"));
        click("v.mp4");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(new File(dir, "v.mp4").getAbsolutePath(), video.getStringExtra("VideoPath"));

        // 上一级 and back each go up one level. Back at the top finishes the activity.
        button(activity.getWindow().getDecorView(), "上一级").performClick();
        assertEquals(asList("房屋照片"), rows());
        activity.onBackPressed();
        assertEquals(asList("B2", "C3", "A1"), rows());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void delete_removesFileOrFolder_andTheParcelRecordAtTheTop() throws Exception {
        parcel("D1", null);
        parcel("D2", null);
        start();
        File photo = jpeg(new File(top, "D1/房屋照片/D1_房屋照片_1.jpg"));
        click("D1");
        click("房屋照片");
        // Deleting the only photo leaves both the category folder and the D1 row, with an empty
        // list.
        longPress("D1_房屋照片_1.jpg");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(photo.exists());
        assertNotNull(record("D1"));
        assertTrue(rows().isEmpty());

        activity.onBackPressed();
        activity.onBackPressed();
        longPress("D1");
        // Menu item 1 and two confirmations remove the D1 folder and its record, leaving only D2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // 删除
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);                              // 删除目录…？
        assertFalse(new File(top, "D1").exists());
        assertNull(record("D1"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("D2"), rows());
    }

    @Test
    public void renameFolder_renamesItsMediaAndTheRecord_andTellsBadOrTakenNames() throws Exception {
        parcel("R1", "张三");
        parcel("R2", null);
        start();
        File dir = new File(top, "R1/房屋照片");
        jpeg(new File(dir, "R1_房屋照片_1.jpg"));
        new File(dir, "R1_房屋照片_2.mp4").createNewFile();

        // A name with a colon is refused with a message naming it, and the taken R2 is refused
        // too. R1's folder stays where it is.
        rename("R1", "a:b");
        assertEquals("“a:b”不适合作文件名。", message());
        rename("R1", "R2");
        assertEquals("文件“R2”已存在", message());
        assertTrue(dir.exists());

        // Renaming to R9 moves the folder and renames each file's parcel prefix, jpg and mp4
        // alike. The record moves with its name, the row count stays at two, and R9 lists before
        // R2.
        rename("R1", "R9");
        assertFalse(new File(top, "R1").exists());
        assertTrue(new File(top, "R9/房屋照片/R9_房屋照片_1.jpg").isFile());
        assertTrue(new File(top, "R9/房屋照片/R9_房屋照片_2.mp4").isFile());
        assertNull(record("R1"));
        assertEquals("张三", record("R9").getName());
        assertEquals(2, LitePal.findAll(ParcelTable.class).size());
        assertEquals(asList("R9", "R2"), rows());
    }

    @Test
    public void parcelInformation_showsTheRecordAndSavesIt() {
        // The address is set before start so the test can check that saving the form keeps fields
        // it did not edit.
        ParcelTable p = parcel("I1", "张三");
        p.setAddress("东村1号");
        p.save();
        start();
        longPress("I1");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // 宗地信息
        press(DialogInterface.BUTTON_POSITIVE);
        View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("I1", ((TextView) form.findViewById(R.id.tx_zdh)).getText().toString());
        EditText name = form.findViewById(R.id.et_xm);
        assertEquals("张三", name.getText().toString());
        name.setText("李四");
        ((EditText) form.findViewById(R.id.et_dz)).setText("小河");
        // Saving updates the name and the east boundary in the existing row and adds no new row.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        ParcelTable saved = record("I1");
        assertEquals("李四", saved.getName());
        assertEquals("东村1号", saved.getAddress());
        assertEquals("小河", saved.getFieldEast());
        assertEquals(1, LitePal.findAll(ParcelTable.class).size());
    }

    @Test
    public void freeLimit_growsWithSharedFriends_andShareFlagLiftsIt() throws Exception {
        // The cases here fit a limit of 10 plus 5 per share_count. With 14 rows and one share, N1
        // is allowed (14 < 15) and N2 refused at 15. With share_count 2 N2 is allowed (15 < 20),
        // and with share_flag true N3 is allowed at 20.
        for (int i = 0; i < 14; i++) parcel("S" + (10 + i), null);
        SpUtils.putBoolean("share_flag", true);     // no folders made for records at start then
        SpUtils.putInt("share_count", 1);
        start();
        // share_flag was true at start, so no folder was made for the existing records.
        assertFalse(new File(top, "S10").exists());
        SpUtils.putBoolean("share_flag", false);
        capture("拍照");
        RenamePanel panel = panel(RenamePanel.class);
        confirm(panel, "N1", "其它");                // 14 < 15
        assertNotNull(record("N1"));
        capture("拍照");
        panel = panel(RenamePanel.class);
        confirm(panel, "N2", "其它");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("当前已使用宗地数:15"));
        SpUtils.putInt("share_count", 2);           // 15 < 20
        // The refused panel stays open, so the same confirm is repeated without a new capture.
        confirm(panel, "N2", "其它");
        assertNotNull(record("N2"));
        capture("拍照");
        panel = panel(RenamePanel.class);
        SpUtils.putBoolean("share_flag", true);
        for (int i = 0; i < 4; i++) parcel("T" + i, null);
        confirm(panel, "N3", "其它");                // 20 rows, but paid
        assertNotNull(record("N3"));
    }

    @Test
    public void records_orderIsCheckedBeforeUse_andValuesAreBound() {
        parcel("K2", "O'Neil");
        parcel("K1", null);
        parcel("K3", null);
        // Order clauses are checked: a lower-case column name works, and so does every key in
        // R.array.spOrderByKey with desc.
        assertEquals("K1", LitePal.order("parcelnumber ASC").limit(1).find(ParcelTable.class).get(0).getParcelNumber());
        for (String key : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.spOrderByKey)) {
            assertEquals(3, LitePal.order(key + " desc").find(ParcelTable.class).size());   // every order the user centre offers
        }
        // A clause without a direction, with extra text after it, with an unknown column or with
        // an unknown direction must throw IllegalArgumentException.
        for (String bad : asList("ParcelNumber", "ParcelNumber desc; DROP TABLE ParcelTable", "Nope asc", "Name up")) {
            try {
                LitePal.order(bad).find(ParcelTable.class);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Bound ? values keep the quote literal. findLast gives K3, the last row saved. deleteAll
        // returns the count it removed.
        assertEquals("K2", LitePal.where("Name = ?", "O'Neil").find(ParcelTable.class).get(0).getParcelNumber());
        assertEquals("K3", LitePal.findLast(ParcelTable.class).getParcelNumber());
        assertEquals(2, LitePal.deleteAll(ParcelTable.class, "ParcelNumber <> ?", "K2"));
        assertEquals(1, LitePal.findAll(ParcelTable.class).size());
    }

    // ---- driving the screen ----

    private void start() {
        // Replaces both fields, so the helpers act on the newest activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void reorder(String field, String type) {
        SpUtils.putString("OrderByField", field);
        SpUtils.putString("OrderType", type);
        // Stores the order and IsRefresh, then pauses and resumes so the list is reloaded with the
        // new order.
        SpUtils.putBoolean("IsRefresh", true);
        controller.pause().resume();
    }

    private File capture(String buttonText) throws IOException {
        // Same capture, with the activity kept alive.
        return capture(buttonText, false);
    }

    /**
     * Clicks the band's button, plays the camera into its EXTRA_OUTPUT file and returns that file;
     * with recreate, the system recreates the screen while the camera is open.
     */
    private File capture(String buttonText, boolean recreate) throws IOException {
        button(activity.getWindow().getDecorView(), buttonText).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The output is a file Uri, and its path is where the capture's content is written.
        File out = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A .jpg output gets a real JPEG. Any other output gets the eight bytes whose length the
        // video test checks.
        if (out.getName().endsWith(".jpg")) {
            jpeg(out);
        } else {
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
            }
        }
        if (recreate) {
            // The recreation happens before the answer, so the new activity must still know the
            // pending output to handle it.
            controller.recreate();
            activity = controller.get();
        }
        // The data is null, so the result reaches the app only through the file named in
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        return out;
    }

    private void tap(View over) {
        shadowOf(Looper.getMainLooper()).idle();    // lays out the panel
        int[] at = new int[2];
        over.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Taps 5 pixels inside the view's top-left corner, dispatched through the decor view
            // so that whatever lies on top there receives the touch.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void pick(File file) throws Exception {
        button(activity.getWindow().getDecorView(), "导入").performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        IntentFilter jpegPicker = new IntentFilter(Intent.ACTION_GET_CONTENT);
        jpegPicker.addCategory(Intent.CATEGORY_OPENABLE);
        jpegPicker.addDataType("image/jpeg");
        // The 导入 intent must match a GET_CONTENT filter for openable image/jpeg. The answer is a
        // file Uri, delivered without idling.
        assertTrue(jpegPicker.match(null, started.intent, false, "picker") >= 0);   // a picker of photos is offered
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void confirm(View panel, String number, String category) {
        List<PopupEdit> editors = views(panel, PopupEdit.class);
        // The first PopupEdit holds the parcel number and the second the category. Other fields
        // keep their values.
        editors.get(0).textValue(number);
        editors.get(1).textValue(category);
        button(panel, "确定").performClick();
    }

    private void rename(String row, String newName) {
        longPress(row);
        // The first press accepts the menu's preselected item. The second press below confirms the
        // name typed into the dialog's first EditText.
        press(DialogInterface.BUTTON_POSITIVE);                              // 重命名 is preselected
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        views(d.getWindow().getDecorView(), EditText.class).get(0).setText(newName);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();    // dialog buttons answer through a handler
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private <P extends View> List<P> panels(Class<P> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    private <P extends View> P panel(Class<P> type) {
        // Fails unless exactly one view of this type is in the window.
        List<P> found = panels(type);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private ListView list() {
        // The first ListView inside the single ManagePanel.
        return views(panel(ManagePanel.class), ListView.class).get(0);
    }

    private List<String> rows() {
        ListView lv = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Builds each row from the adapter and takes its first TextView, so the names follow
            // the adapter's order, not the layout.
            names.add(views(lv.getAdapter().getView(i, null, lv), TextView.class).get(0).getText().toString());
        }
        return names;
    }

    private void click(String row) {
        ListView lv = list();
        int i = rows().indexOf(row);
        // Fails with the row's name when that row is not listed.
        assertTrue(row, i >= 0);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
    }

    private void longPress(String row) {
        ListView lv = list();
        int i = rows().indexOf(row);
        assertTrue(row, i >= 0);
        // Calls the long-click listener directly rather than going through a touch.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, 0);
    }

    private static TextButton button(View root, String text) {
        for (TextButton b : views(root, TextButton.class)) if (text.equals(b.getText().toString())) return b;
        // No TextButton shows the label, so the test fails naming it.
        throw new AssertionError("no button " + text);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, with a parent before its children, so indexes such as get(7) follow this
        // order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    // ---- data ----

    private static ParcelTable parcel(String number, String name) {
        ParcelTable p = new ParcelTable();
        // name may be null. The update time is set to now, and the save must succeed.
        p.setParcelNumber(number);
        p.setName(name);
        p.setUpdateTime(new Date());
        assertTrue(p.save());
        return p;
    }

    private static ParcelTable record(String number) {
        List<ParcelTable> found = LitePal.where("ParcelNumber = ?", number).find(ParcelTable.class);
        // Returns null when absent, and fails if the number is stored twice.
        assertTrue(found.size() <= 1);
        return found.isEmpty() ? null : found.get(0);
    }

    private static File jpeg(File f) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            // Parent folders come first, then a 40×30 bitmap saved as JPEG at quality 90, so the
            // file decodes as a real picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return f;
    }

    private static File assertOneFile(File dir, String nameRegex) {
        // Fails if dir is missing, holds anything other than one entry, or that entry's name does
        // not fully match the regex. Returns the file.
        File[] files = dir.listFiles();
        assertNotNull(dir.toString(), files);
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches(nameRegex));
        return files[0];
    }
}
