/*
 * Drives MainActivity under Robolectric through its statistics dialog, its Excel export and its
 * Excel import. Results are checked against files on emulated external storage and against the
 * LitePal ParcelTable rows. Each test first builds its data: saved records, folders and files
 * under App.photoFile(), or a workbook written with jxl. It then starts the activity and clicks
 * buttons found by their exact text. Every click and every picker answer is followed by idling the
 * main looper, so posted work, dialogs and toasts have settled before the assertions. TITLE and A1
 * are shared by the writing and the reading sides, so an export must reproduce them cell for cell.
 */
package com.elralio.nfdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elralio.nfdc.model.ParcelTable;
import com.shidian.excel.ExcelUtils;
import com.shidian.excel.ImportExcel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 (statistics), 15 (export to Excel) and 16 (import from Excel). */
@RunWith(RobolectricTestRunner.class)
public class ExcelJobsTest {
    /**
     * The ten column headings, in the order the export is expected to write them and the import to
     * read them. Their length also fixes how many cells row() reads and how many heading cells
     * handMade() writes.
     */
    private static final String[] TITLE = {"宗地号", "姓名", "身份证", "座落位置", "联系方式", "预编号", "东至", "南至", "西至", "北至"};
    /**
     * A full record in TITLE's column order. save(A1) stores it, and the exported row 1 must equal
     * it exactly, so each value has to land under its own heading.
     */
    private static final String[] A1 = {"A1", "张三", "110101199001011234", "东村1号", "13800000000", "Y-1", "路", "河", "张家", "李家"};
    /**
     * External storage root, read again in each setUp after TestEnv.prepare. Exports are expected
     * under its Record folder, and hand-made workbooks are written directly into it.
     */
    private File sd;

    @Before
    public void setUp() {
        TestEnv.prepare();
        sd = Environment.getExternalStorageDirectory();
    }

    /**
     * setup() runs create, start and resume, so the buttons exist before click() searches for them
     * by text.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Searches depth-first, testing a parent before its children, and returns the first match.
     * Returns null when nothing in the subtree passes; text() hands that null on.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Matches the whole displayed text exactly, so a label with extra characters around it is not
     * found.
     */
    private static View text(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static void click(Activity activity, String text) {
        // If no view shows this text, text() returns null and this line throws
        // NullPointerException, which fails the test at the click itself.
        text(activity.getWindow().getDecorView(), text).performClick();
        // Runs whatever the click posted to the main thread, such as dialogs and toasts, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(String... fields) {
        ParcelTable p = new ParcelTable();
        p.setParcelNumber(fields[0]);
        // With a single field only the parcel number is set and the other columns stay unset,
        // which the export writes as empty cells. Otherwise all ten values must be given in TITLE
        // order.
        if (fields.length > 1) {
            p.setName(fields[1]); p.setIDNumber(fields[2]); p.setAddress(fields[3]); p.setContactInfo(fields[4]);
            p.setyNumber(fields[5]); p.setFieldEast(fields[6]); p.setFieldSouth(fields[7]); p.setFieldWest(fields[8]); p.setFieldNorth(fields[9]);
        }
        p.save();
    }

    private static ParcelTable record(String number) {
        List<ParcelTable> found = LitePal.where("ParcelNumber=?", number).find(ParcelTable.class);
        // Fails unless exactly one row carries the number, so a duplicate made by an import shows
        // up here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** A file made as a user would in a spreadsheet: the title row, then rows that may stop short. */
    private File handMade(String name, String[]... rows) throws Exception {
        File file = new File(sd, name);
        // Written to the storage root with jxl. Both write() and close() below must run for the
        // file to be complete and readable.
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet sheet = book.createSheet("Sheet1", 0);
        for (int c = 0; c < TITLE.length; c++) sheet.addCell(new Label(c, 0, TITLE[c]));
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++) sheet.addCell(new Label(c, r + 1, rows[r][c]));
        book.write();
        book.close();
        return file;
    }

    /** 导入excel, then the picker answers with the file. */
    private static void pick(MainActivity main, Uri uri) {
        click(main, "导入excel");
        // The import must ask for content with request code 4. The test answers that same request
        // with RESULT_OK and the given Uri, then idles so the import and any dialog it raises have
        // run.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals(4, asked.requestCode);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] row(Sheet sheet, int r) {
        String[] cells = new String[TITLE.length];
        // Reads exactly TITLE.length cells of row r. Cells the export left blank must read as
        // empty strings, which the B2 assertions depend on.
        for (int c = 0; c < cells.length; c++) cells[c] = sheet.getCell(c, r).getContents();
        return cells;
    }

    @Test
    public void statisticsListsParcelsWithPhotoAndVideoCountsAndTotals() throws Exception {
        // Parcel A gets two photos in one category and one video in another, B gets one video
        // directly in its folder, and C stays empty. The expected header (3 parcels, 2 photos, 2
        // videos) shows that files below category subfolders are counted too.
        File top = App.photoFile();
        for (String path : new String[]{"A/房屋/A_房屋_1.jpg", "A/房屋/A_房屋_2.jpg", "A/院落/A_院落_1.mp4", "B/B_1.mp4"}) {
            new File(top, path).getParentFile().mkdirs();
            new FileOutputStream(new File(top, path)).close();
        }
        new File(top, "C").mkdirs();
        MainActivity main = start();

        click(main, "统计");
        View pane = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertNotNull(text(pane, "合计:3照片数:2录像数:2"));
        // The rows are built straight from the adapter and read from the views with ids 101
        // (parcel name) and 102 (counts). Keying the map by name leaves the list order unchecked.
        ListView list = (ListView) find(pane, v -> v instanceof ListView);
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(101)).getText().toString(), ((TextView) row.findViewById(102)).getText().toString());
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("A", "照片:2录像:1");
        expected.put("B", "照片:0录像:1");
        expected.put("C", "照片:0录像:0");
        assertEquals(expected, rows);
    }

    @Test
    public void exportWritesTheTitleRowAndOneRowPerRecord() throws Exception {
        save(A1);
        save("B2");
        MainActivity main = start();

        click(main, "导出excel");
        click(main, "导出excel"); // a second export replaces the first
        File xls = new File(sd, "Record/宗地信息表.xls");
        assertEquals("导出成功，文件位置：" + xls.getPath(), ShadowToast.getTextOfLatestToast());
        Workbook book = Workbook.getWorkbook(xls);
        Sheet sheet = book.getSheet(0);
        assertEquals(3, sheet.getRows());
        assertArrayEquals(TITLE, row(sheet, 0));
        assertArrayEquals(A1, row(sheet, 1));
        assertArrayEquals(new String[]{"B2", "", "", "", "", "", "", "", "", ""}, row(sheet, 2));
        book.close();
    }

    @Test
    public void anExportReadsBackAsTheSameParcelsAndAFailedExportIsTold() throws Exception {
        save(A1);
        save("B2");
        MainActivity main = start();
        click(main, "导出excel");

        // Reading the export back through ExcelUtils.read2DB must give both parcels, in export
        // order and with the same ten values.
        List<ImportExcel> read = ExcelUtils.read2DB(new File(sd, "Record/宗地信息表.xls"), main);
        assertEquals(2, read.size());
        List<String[]> got = new ArrayList<>();
        for (ImportExcel e : read) {
            got.add(new String[]{e.getParcelNumber(), e.getName(), e.getIDNumber(), e.getAddress(), e.getContactInfo(),
                    e.getyNumber(), e.getFieldEast(), e.getFieldSouth(), e.getFieldWest(), e.getFieldNorth()});
        }
        assertArrayEquals(A1, got.get(0));
        assertArrayEquals(new String[]{"B2", "", "", "", "", "", "", "", "", ""}, got.get(1));

        // the Record folder cannot be made: a plain file stands in its place
        File record = new File(sd, "Record");
        // The exported file goes first because File.delete removes only an empty directory. A
        // plain file then takes the folder's name, so the export cannot create Record and must
        // toast a failure.
        new File(record, "宗地信息表.xls").delete();
        record.delete();
        new FileOutputStream(record).close();
        click(main, "导出excel");
        assertEquals("导出失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importMakesFoldersAndRecordsAndAsksBeforeOverwriting() throws Exception {
        // P2 exists beforehand with an old name. The workbook holds "p1 " (lower case, trailing
        // space, seven cells) and a two-cell P2 row.
        save("P2", "旧", "", "", "", "", "", "", "", "");
        File xls = handMade("宗地.xls", new String[]{"p1 ", "李四", "", "西村2号", "", "", "东渠"}, new String[]{"P2", "新"});
        MainActivity main = start();

        pick(main, Uri.fromFile(xls));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已存在导入数据中的1条宗地信息！是否覆盖数据?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 取消
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the overwrite still imports the new P1: its folder is made and its number is
        // stored trimmed and upper-cased. Cells beyond the end of its row come back as empty
        // strings, as FieldNorth shows, while P2 keeps its old name.
        assertTrue(new File(App.photoFile(), "P1").isDirectory());
        ParcelTable p1 = record("P1");
        assertEquals("李四", p1.getName());
        assertEquals("西村2号", p1.getAddress());
        assertEquals("东渠", p1.getFieldEast());
        assertEquals("", p1.getFieldNorth());
        assertEquals("旧", record("P2").getName());

        // the same file again, as the system's document picker hands it over
        pick(main, Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + Uri.encode(xls.getName())));
        // The count is now 2 because the cancelled run already stored P1. Confirming then
        // overwrites P2 from the file.
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已存在导入数据中的2条宗地信息！是否覆盖数据?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 覆盖
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新", record("P2").getName());
        assertEquals("李四", record("P1").getName());
    }

    @Test
    public void importRefusesWrongFilesAndParcelsPastTheFreeLimit() throws Exception {
        // Eight parcel folders exist before start, which is the count the refusal message quotes.
        for (int i = 0; i < 8; i++) new File(App.photoFile(), "K" + i).mkdirs();
        MainActivity main = start();

        File txt = new File(sd, "宗地.txt");
        new FileOutputStream(txt).close();
        pick(main, Uri.fromFile(txt));
        // A .txt file is refused with a toast before any reading takes place.
        assertEquals("请选择正确的excel文件！", ShadowToast.getTextOfLatestToast());

        File garbage = new File(sd, "坏.xls");
        try (FileOutputStream out = new FileOutputStream(garbage)) {
            out.write("宗地号,姓名\nA1,张三\n".getBytes("UTF-8"));
        }
        pick(main, Uri.fromFile(garbage));
        // CSV text saved under an .xls name fails when opened as a workbook, and gives its own
        // message.
        assertEquals("导入的Excel格式不正确！！", ShadowToast.getTextOfLatestToast());

        // 8 parcels and 2 new ones reach the free limit of 10
        pick(main, Uri.fromFile(handMade("新.xls", new String[]{"N1"}, new String[]{"N2"})));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败！已使用宗地数:8超出使用限制"));
        // Neither the folder nor the row for N1 exists after the refusal, so the limit is checked
        // before anything is written.
        assertFalse(new File(App.photoFile(), "N1").exists());
        assertEquals(0, LitePal.where("ParcelNumber=?", "N1").find(ParcelTable.class).size());
    }
}
