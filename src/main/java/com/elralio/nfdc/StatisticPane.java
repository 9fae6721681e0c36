/*
 * Builds a table of photo and video counts for each folder directly under App.photoFile(). The
 * constructor scans each subfolder once, fills three lists that share indexes, and sums the counts
 * for a header row. The ListView adapter then reads those lists by position. makeRow gives its two
 * labels ids 101 and 102, so getView can find them and refill recycled rows.
 */
package com.elralio.nfdc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elralio.nfdc.view.LinearPane;
import com.elralio.nfdc.view.RelativePane;
import com.elralio.nfdc.view.UI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressLint("ResourceType")
public class StatisticPane extends LinearPane {

    private static Pattern Digits = Pattern.compile("^\\d+$");

    /**
     * These three lists run in parallel: index i in each refers to the same folder.
     */
    private List<String> cadaNames = new ArrayList<String>();
    private List<Integer> photoCount = new ArrayList<Integer>();
    private List<Integer> videoCount = new ArrayList<Integer>();

    private int photoAmount = 0, videoAmount = 0, fileTotal = 0;

    public StatisticPane(Context cx) {
        super(cx);

        setBackgroundColor(Color.WHITE);
        vertical();

        File f = App.photoFile();
        File[] subs = f.listFiles();
        if (subs != null) {
            // fileTotal counts every entry, files included, while the lists only receive
            // directories, so the header total can exceed the number of rows.
            fileTotal = subs.length;
            for (File sub : subs) {
                if (sub != null && sub.isDirectory()) {
                    cadaNames.add(sub.getName());

                    int photo = count(sub);
                    photoCount.add(photo);
                    photoAmount += photo;

                    int video = countVideo(sub);
                    videoCount.add(video);
                    videoAmount += video;
                }
            }
        }
        RelativePane rc = makeRow("宗地", "合计:" + fileTotal + "照片数:" + photoAmount+"录像数:"+videoAmount);
        rc.border(80);
        fillOrtho(rc, UI.RowHeight);
        ListView lv = new ListView(cx);
        lv.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return cadaNames.size();
            }

            @Override
            public Object getItem(int position) {
                return cadaNames.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup parent) {
                // Recycled rows are reused, and only the two labels found by id are rewritten.
                if (view == null)
                    view = makeRow();
                UI.childViewText(view, 101, cadaNames.get(i));
                UI.childViewText(view, 102, "照片:"+String.valueOf(photoCount.get(i))+"录像:" + String.valueOf(videoCount.get(i)));
                return view;
            }
        });
        // The list gets a height of five rows.
        fill(lv, UI.RowHeight * 5);
    }

    private RelativePane makeRow(Object col1Text, Object col2Text) {
        RelativePane rc = new RelativePane(getContext());
        TextView tv1 = UI.label(getContext(), col1Text);
        tv1.setId(101);
        rc.dockTop(tv1, UI.RowHeight, 0, UI.Padding, 0);

        TextView tv2 = UI.rightLabel(getContext(), col2Text);
        tv2.setId(102);
        rc.dockTop(tv2, UI.RowHeight, 0, 0, UI.Padding);
        return rc;
    }

    private RelativePane makeRow() {
        return makeRow(null, null);
    }

    /**
     * Recursively counts files ending in ".jpg" at any depth. The match is case-sensitive, so
     * ".JPG" is not counted. A folder whose listFiles returns null counts as zero.
     */
    public int count(File file) {
        int count = 0;
        File[] subfiles = file.listFiles();
        if (subfiles != null) {
            for (File f : subfiles) {
                if (f != null) {
                    if (f.isDirectory()) {
                        //递归调用count函数
                        count += count(f);
                    } else if (f.getName().endsWith(".jpg"))
                        count++;
                }
            }
        }

        return count;
    }

    /**
     * Walks the tree the same way as count, but matches ".mp4".
     */
    public int countVideo(File file) {
        int count = 0;
        File[] subfiles = file.listFiles();
        if (subfiles != null) {
            for (File f : subfiles) {
                if (f != null) {
                    if (f.isDirectory()) {
                        //递归调用countVideo函数
                        count += countVideo(f);
                    } else if (f.getName().endsWith(".mp4"))
                        count++;
                }
            }
        }
        return count;
    }
}
