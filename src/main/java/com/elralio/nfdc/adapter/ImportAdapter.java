package com.elralio.nfdc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.shidian.excel.ImportExcel;

import java.util.List;

/**
 * 导入 Excel 前的预览列表：每行一个宗地，显示宗地号和姓名。
 */
public class ImportAdapter extends BaseAdapter {
    private final Context context;
    private final List<ImportExcel> items;

    public ImportAdapter(Context context, List<ImportExcel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ImportExcel item = items.get(position);
        String number = item.getParcelNumber() == null ? "" : item.getParcelNumber();
        String name = item.getName() == null ? "" : item.getName();
        ((TextView) convertView).setText(number + "  " + name);
        return convertView;
    }
}
