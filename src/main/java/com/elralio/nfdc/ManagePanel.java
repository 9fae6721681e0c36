/*
 * Shows a browsable list of the folders, .jpg photos and .mp4 videos under the app's photo
 * directory, and lets the user open, delete and rename entries and edit the parcel record behind a
 * folder. gotoDir is the one path that fills the list: it keeps navigation inside the top
 * directory, stores in SpUtils whether the view is at the top level and which first-level folder
 * it lies in, then rebuilds itemInfos for the adapter. At the top level the entries come from
 * ParcelTable rows in LitePal, sorted by stored preferences, rather than from the disk listing.
 * Long presses open a chain of confirm and choice dialogs answered by the adapter's own listener,
 * whose popupAction field says which step is answering. Deletes and renames change both the files
 * and the matching ParcelTable row, then call gotoDir again to redraw.
 */
package com.elralio.nfdc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elralio.nfdc.model.ParcelTable;
import com.elralio.nfdc.utils.SpUtils;
import com.elralio.nfdc.view.LinearPane;
import com.elralio.nfdc.view.RelativePane;
import com.elralio.nfdc.view.TextButton;
import com.elralio.nfdc.view.UI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.litepal.LitePal;

@SuppressWarnings("deprecation")
public class ManagePanel extends LinearPane implements View.OnClickListener {

    /**
     * Directory whose contents are listed; within this class it is assigned only in gotoDir.
     */
    public File currentDir;

    /**
     * Backing list for ItemAdapter; gotoDir clears and refills it, then notifies the adapter.
     */
    private List<ItemInfo> itemInfos;
    private ItemAdapter adapter;
    private ListView listView;

    /**
     * Root that navigation cannot leave: gotoDir ignores any directory whose absolute path does
     * not start with this path.
     */
    private File topDir;
    private RelativePane pathHeader;
    private TextView pathLabel;
    /**
     * Docked into the header only below the top level and removed again at the top, so its parent
     * is checked before docking to avoid adding it twice.
     */
    private TextButton backButton;

    public ManagePanel(MainActivity context) {
        super(context);

        vertical();

        topDir = App.photoFile();
        itemInfos = new ArrayList<ItemInfo>();

        pathHeader = new RelativePane(context);
        pathHeader.padLeft(UI.Padding);
        pathHeader.borderGravity = Gravity.BOTTOM;

        pathLabel = UI.label(context);
        pathLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        pathLabel.setTextColor(Color.GRAY);

        pathHeader.fill(pathLabel);
        fillOrtho(pathHeader, UI.RowHeight);

        // Created here but not docked; gotoDir adds it once the shown directory is below topDir.
        backButton = new TextButton(context, "上一级", this);
        backButton.styleLink();
        backButton.padHor(UI.Padding);

        final int BottomMargin = UI.RowHeight * 3;

        adapter = new ItemAdapter();
        listView = new ListView(context);
        listView.setAdapter(adapter);
        // The adapter also receives taps and long presses on rows.
        listView.setOnItemClickListener(adapter);
        listView.setOnItemLongClickListener(adapter);
        listView.setFooterDividersEnabled(true);

        // The list takes the remaining height, leaving three row heights free at the bottom.
        fill(listView).bottomMargin = BottomMargin;

        // Must run last, because gotoDir writes to pathLabel, backButton and the adapter; with
        // currentDir still null this first call returns false.
        gotoDir(topDir);
    }

    /**
     * One list row: the file shown and its type icon, which stays null for a file that is not a
     * folder, .jpg or .mp4.
     */
    private static class ItemInfo {
        public File file = null;
        public Bitmap icon = null;
    }

    /**
     * The type is decided by suffix alone and is case-sensitive, so "a.JPG" counts as neither
     * photo nor video.
     */
    private boolean isPhoto(File file){
        return file.getName().endsWith(".jpg");
    }

    private boolean isVideo(File file){
        return file.getName().endsWith(".mp4");
    }

    /**
     * A file or missing path is replaced by its parent before the checks. Returns true only when a
     * directory was already shown and the new one differs; it returns false on the first call, for
     * the same directory, and when the target is outside topDir or not a directory, in which case
     * nothing changes.
     */
    public boolean gotoDir(File dir) {
        boolean refresh = false;
        if (dir.isFile() || !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir.isDirectory()) {
            String dirPath = dir.getAbsolutePath();
            String topDirPath = topDir.getAbsolutePath();

            if (dirPath.startsWith(topDirPath)) {
                refresh = (currentDir != null && !dirPath.equals(currentDir.getAbsolutePath()));
                currentDir = dir;

                // With topDir "/x/photo" and dir "/x/photo/A", relPath is "/A" and the label reads
                // PhotoDirName + "/A/".
                String relPath = dirPath.substring(topDirPath.length());
                pathLabel.setText(App.PhotoDirName + relPath + "/");

                // At the top level, the flag is set and the remembered parcel name cleared.
                if (dirPath.length() == topDirPath.length()) {
                    SpUtils.putBoolean("ParentFlag", true);
                    SpUtils.putString("ParentFile", "");
                } else {
                    // Every level below the top records the name of the parcel it lies in.
                    // For "/x/photo/A/B", parentStr becomes "A/B" and then "A". The first path
                    // component under the top directory is kept.
                    String parentStr = dirPath.substring(topDirPath.length() + 1);
                    if (parentStr.contains("/")) {
                        String[] split = parentStr.split("/");
                        for (int i = 0; i < split.length; i++) {
                            parentStr = split[0];
                        }
                    }
                    SpUtils.putString("ParentFile", parentStr);
                    SpUtils.putBoolean("ParentFlag", false);
                }
                Log.d(LogTag, "宗地名称:" + SpUtils.getString("ParentFile", ""));
                // The back button is offered only below the top level.
                if (dirPath.equals(topDirPath)) {
                    UI.removeFromParent(backButton);
                } else if (backButton.getParent() == null) {
                    pathHeader.dockRight(backButton);
                }
                itemInfos.clear();
                File[] files = dir.listFiles();
                // Reads back the flag written just above, so the top level is listed from the
                // database and every lower level from disk.
                boolean pathFlag = SpUtils.getBoolean("ParentFlag", false);
                if (pathFlag)
                    files = getOrderByDir(dir);
                if (files != null) {
                    for (File file : files) {
                        // Null entries are skipped so the adapter never holds an ItemInfo without
                        // a file.
                        if (file != null) {
                            ItemInfo info = new ItemInfo();
                            info.file = file;
                            if (file.isDirectory()) {
                                info.icon = UI.IconFolder;
                            } else if (isPhoto(file)) {
                                info.icon = UI.IconImage;
                            } else if (isVideo(file)){
                                info.icon = UI.IconVideo;
                            }
                            itemInfos.add(info);
                        }
                    }
                }
                // Redraws the ListView from the refilled itemInfos.
                adapter.notifyDataSetChanged();
            }
        }
        return refresh;
    }

    /**
     * Builds the ordering from two stored preferences: an empty OrderByField becomes ParcelNumber
     * and a missing OrderType becomes desc, giving "ParcelNumber desc". Returns one File per row,
     * named dir plus the parcel number, in query order and without checking the disk; with no rows
     * the array is empty.
     */
    public File[] getOrderByDir(File dir) {
        String orderByField = SpUtils.getString("OrderByField", "");
        String orderType = SpUtils.getString("OrderType", "desc");
        if (orderByField.equals("")) {
            orderByField = "ParcelNumber";
        }
        List<ParcelTable> parcelTables = LitePal.order(String.format("%s %s", orderByField, orderType)).find(ParcelTable.class);
        File[] files = new File[parcelTables.size()];
        for (int i = 0; i < parcelTables.size(); i++) {
            File file = new File(dir.getAbsolutePath() + "/" + parcelTables.get(i).getParcelNumber());
            files[i] = file;
        }
        return files;
    }

    /**
     * At the top level the parent's path is shorter than topDir's, so gotoDir leaves the view as
     * it is and returns false.
     */
    public boolean gotoUpDir() {
        return gotoDir(currentDir.getParentFile());
    }

    /**
     * Re-reads the current directory; the refresh flag is dropped since the directory is
     * unchanged.
     */
    public void updateList() {
        gotoDir(currentDir);
    }

    /**
     * Serves itemInfos to the ListView and handles taps, long presses and the answers of the
     * dialogs it opens. popupFile and popupAction carry the chosen entry and the pending step from
     * one dialog to the next.
     */
    private class ItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

        /**
         * Kept apart from 0 and 1 so the menu state cannot be mistaken for the delete or rename
         * state.
         */
        private static final int ActionDirMenu = 100;

        private static final int ActionDelete = 0;
        private static final int ActionRename = 1;

        private File popupFile;
        private int popupAction;
        /**
         * The menu entry picked so far; updated on each tap in the choice list and read when OK is
         * pressed.
         */
        private int popupSelection;
        private EditText popupEditText;

        @Override
        public int getCount() {
            return itemInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return itemInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers look items up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are built once with fixed child ids so recycled rows can find their children;
            // the icon and name are set on every call so a reused row shows the current item.
            if (convertView == null) {
                Context context = getContext();

                LinearPane rowPane = new LinearPane(context);
                rowPane.setMinimumHeight(UI.RowHeight);

                ImageView iconView = new ImageView(context);
                iconView.setId(CellIcon);
                iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                UI.padding(iconView, UI.RowHeight * 0.23);
                rowPane.fillOrtho(iconView, UI.RowHeight);

                TextView nameLabel = UI.label(context);
                nameLabel.setId(CellName);
                nameLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                rowPane.fillAlong(nameLabel, UI.RowHeight);

                convertView = rowPane;
            }
            ItemInfo itemInfo = itemInfos.get(position);


            ((ImageView) convertView.findViewById(CellIcon)).setImageBitmap(itemInfo.icon);
            ((TextView) convertView.findViewById(CellName)).setText(itemInfo.file.getName());
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File file = itemInfos.get(position).file;
            // Files of any other type are ignored on tap.
            if (file.isDirectory()) {
                gotoDir(file);
            } else if (isPhoto(file)) {
                Intent intent = new Intent(App.mainActivity, PhotoViewActivity.class);
                intent.putExtra(PhotoViewActivity.PhotoPath, file.getAbsolutePath());
                App.mainActivity.startActivity(intent);
            }else if(isVideo(file)){
                Intent intent = new Intent(App.mainActivity, VideoViewActivity.class);
                intent.putExtra("VideoPath", file.getAbsolutePath());
                App.mainActivity.startActivity(intent);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true below marks the long press as handled.
            popupFile = itemInfos.get(position).file;
            if (popupFile.isFile()) {
                popupAction = ActionDelete;
                UI.confirm(getContext(), "文件操作", "删除文件“" + popupFile.getName() + "”？", this);

            } else if (popupFile.isDirectory()) {
                popupAction = ActionDirMenu;
                popupSelection = 0;
                // The first entry is preselected, matching popupSelection = 0 set just above.
                UI.singleSelect(getContext(), "目录操作", this, 0, "重命名", "删除", "宗地信息");
            }
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every dialog opened by this adapter through UI answers here; popupAction tells which
            // one.
            if (popupAction == ActionDelete) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Fn.delete(popupFile);
                    // The ParcelTable row is removed only at the top level, where entry names are
                    // parcel numbers.
                    boolean parentFlag = SpUtils.getBoolean("ParentFlag", true);
                    if (parentFlag) {
                        int num = LitePal.deleteAll(ParcelTable.class, "ParcelNumber = ?", popupFile.getName());
                        if (num > 0) {
                            Toast.makeText(getContext(), "删除成功", Toast.LENGTH_LONG).show();
                        }
                    }
                    updateList();
                }
            } else if (popupAction == ActionDirMenu) {
                // DialogInterface button constants are negative, so which >= 0 is a tap on a list
                // entry, remembered until OK is pressed.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int sel = popupSelection;
                    if (sel == 0) {// 重命名
                        // popupAction is switched before the next dialog opens because that dialog
                        // answers through this same method.
                        popupAction = ActionRename;
                        popupEditText = new EditText(getContext());
                        popupEditText.setText(popupFile.getName());
                        UI.confirm(getContext(), "重命名", "请输入新名称", popupEditText, this);
                    } else if (sel == 1) {
                        popupAction = ActionDelete;
                        UI.confirm(getContext(), "文件操作", "删除目录“" + popupFile.getName() + "”及其所有内容？", this);
                    } else if (sel == 2) {
                        dialogPanel(popupFile.getName());
                    }

                } else if (which >= 0) {
                    popupSelection = which;
                }
            } else if (popupAction == ActionRename) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String newDirName = popupEditText.getText().toString();
                    renameDir(popupFile, newDirName);
                    // Dropped after use; the next rename builds a fresh field.
                    popupEditText = null;
                }
            }
        }

        /**
         * Shows the parcel fields in an editable form and writes them back on OK. The record
         * number is chosen by the stored first-level folder name when inside a parcel folder, and
         * by the long-pressed folder's name at the top level.
         */
        private void dialogPanel(String fileName) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());   //先得到构造器
            builder.setIcon(R.drawable.ic_launcher); //设置图标
            builder.setTitle("宗地信息"); //设置标题
            View inflate = LayoutInflater.from(getContext()).inflate(R.layout.panel_dialog, null);
            builder.setView(inflate);

            TextView zdh_ = inflate.findViewById(R.id.tx_zdh);
            EditText xm_ = inflate.findViewById(R.id.et_xm);
            EditText sfz_ = inflate.findViewById(R.id.et_sfz);
            EditText zlwz_ = inflate.findViewById(R.id.et_zlwz);
            EditText lxfs_ = inflate.findViewById(R.id.et_lxfs);
            TextView ybh_ = inflate.findViewById(R.id.et_ybh);
            EditText dz_ = inflate.findViewById(R.id.et_dz);
            EditText nz_ = inflate.findViewById(R.id.et_nz);
            EditText xz_ = inflate.findViewById(R.id.et_xz);
            EditText bz_ = inflate.findViewById(R.id.et_bz);

            String parentFlagFile = SpUtils.getString("ParentFile", "");

            String fileNames = parentFlagFile.equals("") ? fileName : parentFlagFile;

            List<ParcelTable> parcels = getParcelTableByNumber(fileNames);
            // At most one row is returned; with no match the fields stay empty and OK saves
            // nothing.
            if (parcels.size() > 0) {
                // The parcel number is only displayed and is not written back on OK.
                zdh_.setText(parcels.get(0).getParcelNumber());
                xm_.setText(parcels.get(0).getName());
                sfz_.setText(parcels.get(0).getIDNumber());
                zlwz_.setText(parcels.get(0).getAddress());
                lxfs_.setText(parcels.get(0).getContactInfo());
                ybh_.setText(parcels.get(0).getyNumber());
                dz_.setText(parcels.get(0).getFieldEast());
                nz_.setText(parcels.get(0).getFieldSouth());
                xz_.setText(parcels.get(0).getFieldWest());
                bz_.setText(parcels.get(0).getFieldNorth());
            }
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {   //添加确定按钮
                @Override
                public void onClick(DialogInterface dialog, int which) { //确定按钮的响应事件
                    if (parcels.size() > 0) {
                        ParcelTable parcelTable = parcels.get(0);
                        parcelTable.setName(xm_.getText().toString());
                        parcelTable.setIDNumber(sfz_.getText().toString());
                        parcelTable.setAddress(zlwz_.getText().toString());
                        parcelTable.setContactInfo(lxfs_.getText().toString());
                        parcelTable.setyNumber(ybh_.getText().toString());
                        parcelTable.setFieldEast(dz_.getText().toString());
                        parcelTable.setFieldSouth(nz_.getText().toString());
                        parcelTable.setFieldWest(xz_.getText().toString());
                        parcelTable.setFieldNorth(bz_.getText().toString());
                        // The update time is stamped before saving, and the toast appears only
                        // when save reports success.
                        parcelTable.setUpdateTime(new Date());
                        boolean flag = parcelTable.save();
                        if (flag) {
                            Toast.makeText(getContext(), "保存成功", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  //添加取消
                @Override
                public void onClick(DialogInterface dialog, int which) { //设置取消按钮的响应事件
                }
            });

            builder.show();//显示对话框
        }
    }

    /**
     * Renames a folder and the photo and video files that carry its name, and renumbers the parcel
     * row when the folder is a parcel folder. Empty names are ignored and unsuitable or already
     * used names are reported, leaving everything unchanged.
     */
    private void renameDir(File file, String newName) {
        if (Fn.empty(newName)) {
            return;
        }
        if (!Fn.goodFileName(newName)) {
            UI.inform(getContext(), "重命名", "“" + newName + "”不适合作文件名。");
            return;
        }
        // Only a path that App.splitPhotoPath splits into at least one component is renamed.
        String[] pathComponents = App.splitPhotoPath(file);
        if (pathComponents == null || pathComponents.length == 0) {
            return;
        }

        // The new name is checked in the same parent folder the entry lives in.
        File dupFile = new File(file.getParent(), newName);
        if (dupFile.exists()) {
            UI.inform(getContext(), "重命名", "文件“" + newName + "”已存在");
            return;
        }

        // With components {"A","B"} and new name "C", "A_B_3.jpg" in this folder becomes
        // "A_C_3.jpg".
        if (pathComponents.length == 2) { //子目录
            renamePhotos(file, pathComponents, newName, 1);
        } else if (pathComponents.length == 1) {
            String[] pathComponents2 = {pathComponents[0], null};
            // Subfolders are processed before the folder itself is renamed, since these File
            // objects still point under the old path.
            File[] files = file.listFiles();
            if (files != null) {
                for (File subFile : files) {
                    if (subFile != null && subFile.isDirectory()) {
                        pathComponents2[1] = subFile.getName();
                        renamePhotos(subFile, pathComponents2, newName, 0);
                    }
                }
            }
            List<ParcelTable> parcels = getParcelTableByNumber(pathComponents2[0]);
            if (parcels.size() > 0) {
                ParcelTable parcelTable = parcels.get(0);
                parcelTable.setParcelNumber(newName);
                parcelTable.setUpdateTime(new Date());
                boolean flag = parcelTable.save();
                if (flag) {
                    Toast.makeText(getContext(), "重命名成功", Toast.LENGTH_LONG).show();
                }
            }
        }
        // The folder itself is renamed last for every accepted component count, then the list is
        // redrawn from currentDir.
        file.renameTo(dupFile);
        gotoDir(currentDir);
    }

    /**
     * Renames every .jpg and then every .mp4 in dir whose name starts with the first two
     * components joined by "_" and ends in "_", digits and the suffix. Pattern.quote makes the
     * components match literally even if they contain regex characters.
     */
    private void renamePhotos(File dir, String[] pathComponents, String newName, int fieldIndex) {
        String s = Pattern.quote(pathComponents[0] + "_" + pathComponents[1]) + "_\\d+\\.jpg$";
        String vs = Pattern.quote(pathComponents[0] + "_" + pathComponents[1]) + "_\\d+\\.mp4$";
        for (File fromFile : Fn.findFile(dir, s, 0)) {
            // Splitting on "_" makes fieldIndex pick the field replaced; join rebuilds the name
            // with the same separator.
            String[] components = fromFile.getName().split("_");
            components[fieldIndex] = newName;
            File toFile = new File(dir, Fn.join(components, "_"));
            // An existing file at the target is deleted first, and the rename happens only if the
            // target is gone afterwards.
            if (toFile.exists()) {
                toFile.delete();
            }
            if (!toFile.exists()) {
                fromFile.renameTo(toFile);
            }
        }

        // Same renaming for videos, using the .mp4 pattern.
        for (File fromFile : Fn.findFile(dir, vs, 0)) {
            String[] components = fromFile.getName().split("_");
            components[fieldIndex] = newName;
            File toFile = new File(dir, Fn.join(components, "_"));
            if (toFile.exists()) {
                toFile.delete();
            }
            if (!toFile.exists()) {
                fromFile.renameTo(toFile);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled; gotoDir keeps the move inside topDir.
        if (view == backButton) {
            gotoDir(currentDir.getParentFile());
        }

    }

    /**
     * Tag for the debug log of the stored parcel name.
     */
    private static final String LogTag = "MainActivity";
    /**
     * View ids for a row's icon and label, used by findViewById on recycled rows.
     */
    private static final int CellIcon = 1;
    private static final int CellName = 2;


    /**
     * Rows whose ParcelNumber equals the given name, at most one; an empty list when none match.
     */
    private List<ParcelTable> getParcelTableByNumber(String dir) {
        return LitePal.where("ParcelNumber = ?", dir).limit(1).find(ParcelTable.class);
    }

}
