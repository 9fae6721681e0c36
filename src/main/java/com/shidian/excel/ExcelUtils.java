package com.shidian.excel;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 宗地信息表的导出与导入（jxl，.xls）。第一行为标题行，数据从第二行起。
 */
public class ExcelUtils {

    private static final String SheetName = "宗地信息表";

    // 新建 excel 文件（已有则覆盖），写入标题行
    public static void initExcel(String fileName, String[] colName) {
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(new File(fileName));
            WritableSheet sheet = workbook.createSheet(SheetName, 0);
            for (int col = 0; col < colName.length; col++) {
                sheet.addCell(new Label(col, 0, colName[col]));
            }
            workbook.write();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(workbook);
        }
    }

    // 在已有内容之后追加各行，并提示结果
    public static void writeObjListToExcel(List<ArrayList<String>> objList, String fileName, Context c) {
        Workbook book = null;
        WritableWorkbook workbook = null;
        boolean ok = false;
        try {
            File file = new File(fileName);
            book = Workbook.getWorkbook(file);
            workbook = Workbook.createWorkbook(file, book);
            WritableSheet sheet = workbook.getSheet(0);
            int row = sheet.getRows();
            for (ArrayList<String> list : objList) {
                for (int col = 0; col < list.size(); col++) {
                    sheet.addCell(new Label(col, row, list.get(col)));
                }
                row++;
            }
            workbook.write();
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ok &= close(workbook);
            if (book != null) book.close();
        }
        if (ok) {
            Toast.makeText(c, "导出成功，文件位置：" + fileName, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(c, "导出失败！", Toast.LENGTH_LONG).show();
        }
    }

    // 读取标题行以下的各行；读不了的文件得到空列表
    public static List<ImportExcel> read2DB(File f, Context con) {
        List<ImportExcel> list = new ArrayList<ImportExcel>();
        Workbook book = null;
        try {
            book = Workbook.getWorkbook(f);
            Sheet sheet = book.getSheet(0);
            for (int row = 1; row < sheet.getRows(); row++) {
                Cell[] cells = sheet.getRow(row);
                ImportExcel item = new ImportExcel();
                item.setParcelNumber(text(cells, 0));
                item.setName(text(cells, 1));
                item.setIDNumber(text(cells, 2));
                item.setAddress(text(cells, 3));
                item.setContactInfo(text(cells, 4));
                item.setyNumber(text(cells, 5));
                item.setFieldEast(text(cells, 6));
                item.setFieldSouth(text(cells, 7));
                item.setFieldWest(text(cells, 8));
                item.setFieldNorth(text(cells, 9));
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            list.clear();
        } finally {
            if (book != null) book.close();
        }
        return list;
    }

    // 行尾的空单元格不在 cells 中
    private static String text(Cell[] cells, int col) {
        return col < cells.length ? cells[col].getContents() : "";
    }

    private static boolean close(WritableWorkbook workbook) {
        if (workbook == null) return false;
        try {
            workbook.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
