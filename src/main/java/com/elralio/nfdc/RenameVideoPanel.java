/*
 * Shows a just-recorded video with a form for its parcel number, category and owner fields, and on
 * confirm saves or updates the matching ParcelTable record through LitePal, then moves the video
 * to a path built from the number and category. The constructor fills the form in one of two ways:
 * from the parcel stored under the SpUtils key "ParentFile", or by incrementing the number of the
 * last saved parcel. setPhoto must run before confirm, because doRename moves the file it stores.
 * onClick drives the flow: confirm runs doRename and either shows its _message or notifies
 * listeners, disposes and removes the panel, while cancel only disposes and removes it.
 */
package com.elralio.nfdc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;

import com.elralio.nfdc.base.CustomVideoView;
import com.elralio.nfdc.model.ParcelTable;
import com.elralio.nfdc.utils.SpUtils;
import com.elralio.nfdc.view.LinearPane;
import com.elralio.nfdc.view.PopupEdit;
import com.elralio.nfdc.view.RelativePane;
import com.elralio.nfdc.view.TextButton;
import com.elralio.nfdc.view.UI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class RenameVideoPanel extends RelativePane implements View.OnClickListener, Disposable {
    public interface Listener {
        void afterVideoRename(RenameVideoPanel renamePanel, File f);
    }

    /**
     * Shared by all instances. The constructor's prefill and each successful doRename set them,
     * and the next panel starts with them as its parcel number and category.
     */
    public static String
            LastCadastreCode = "",
            LastPhotoType = "";

    private  CustomVideoView videoView;
    private File videoFile = null;
    /**
     * When true, dispose deletes videoFile; callers set it before the panel is closed.
     */
    public boolean deleteSourceFile = false;

    private PopupEdit cadastreCodeEditor, photoTypeEditor;
    private TextButton qtButton;
    private LinearPane form1;
    private PopupEdit popupEditName, popupEditSfz, popupEditzlwz, popupEditlxfs, popupEditybh, popupEditdz, popupEditnz, popupEditxz, popupEditbz;
    private TextButton confirmButton, cancelButton;

    /**
     * Created by the first addListener call, so it stays null until then and onClick checks for
     * that.
     */
    private List<Listener> listeners;

    /**
     * Values that prefill the owner form. Each stays empty unless the constructor finds a parcel
     * record whose field is non-null.
     */
    private String parName = "", parSfz = "", parzlwz = "", parlxfs = "", parybh = "", pardz = "", parnz = "", parxz = "", parbz = "";
    /**
     * Error text that doRename leaves for onClick to toast and log; it is null after a success.
     */
    private String _message = null;

    public RenameVideoPanel(Context context) {
        super(context);
        stopBubbleEvent = true;
        setBackgroundColor(Color.BLACK);

        videoView = new CustomVideoView(context);
        fill(videoView, 50);

        LinearPane middle = new LinearPane(context);

        middle.vertical();
        middle.padding(UI.Padding);

        LinearPane firstRow = new LinearPane(context);

        firstRow.vertical();
        firstRow.showChildSepLine(true);
        UI.padHor(firstRow);
        UI.background(firstRow, Color.WHITE);

        // With no ParentFile stored, the next number is derived from the last saved record by
        // taking its last five characters as a number and adding one. For example, "ABC00041"
        // gives prefix "ABC" and then "ABC00042". A number of five characters or fewer leaves
        // LastCadastreCode unchanged.
        if (SpUtils.getString("ParentFile", "").equals("")) {
            ParcelTable parcel = LitePal.findLast(ParcelTable.class);
            String ParcelPrefix = "", OwnerAddress = "";
            int ParcelNo = 0;


            if (parcel != null) {
                ParcelPrefix = parcel.getParcelNumber();
                OwnerAddress = parcel.getAddress() == null ? "" : parcel.getAddress();
                if (!TextUtils.isEmpty(ParcelPrefix)) {
                    if (ParcelPrefix.length() > 5) {
                        try {
                            ParcelPrefix = ParcelPrefix.substring(0, ParcelPrefix.length() - 5);
                            ParcelNo = Integer.parseInt(parcel.getParcelNumber().substring(parcel.getParcelNumber().length() - 5, parcel.getParcelNumber().length()));
                        } catch (Exception e) {
                            ParcelPrefix = "";
                            ParcelNo = 0;
                            LastCadastreCode = parcel.getParcelNumber();
                        }
                        if (!ParcelPrefix.equals("")) {
                            // %05d pads to five digits. After 99999 the suffix grows to six
                            // digits, giving "100000".
                            LastCadastreCode = ParcelPrefix + String.format("%05d", ParcelNo + 1);
                            parzlwz = OwnerAddress;
                        }
                    }
                }
            }
        } else {
            // A stored ParentFile number is used directly. When its record exists, the owner
            // fields are copied from it, with nulls turned into empty strings.
            LastCadastreCode = SpUtils.getString("ParentFile", "");
            List<ParcelTable> parcelTables = getParcelTableByNumber(SpUtils.getString("ParentFile", ""));
            if (parcelTables.size() > 0) {
                parName = parcelTables.get(0).getName() == null ? "" : parcelTables.get(0).getName();
                parSfz = parcelTables.get(0).getIDNumber() == null ? "" : parcelTables.get(0).getIDNumber();
                parlxfs = parcelTables.get(0).getContactInfo() == null ? "" : parcelTables.get(0).getContactInfo();
                parzlwz = parcelTables.get(0).getAddress() == null ? "" : parcelTables.get(0).getAddress();
                parybh = parcelTables.get(0).getyNumber() == null ? "" : parcelTables.get(0).getyNumber();
                pardz = parcelTables.get(0).getFieldEast() == null ? "" : parcelTables.get(0).getFieldEast();
                parnz = parcelTables.get(0).getFieldSouth() == null ? "" : parcelTables.get(0).getFieldSouth();
                parxz = parcelTables.get(0).getFieldWest() == null ? "" : parcelTables.get(0).getFieldWest();
                parbz = parcelTables.get(0).getFieldNorth() == null ? "" : parcelTables.get(0).getFieldNorth();
            }
        }

        cadastreCodeEditor = new PopupEdit(context, "宗地号", LastCadastreCode);
        firstRow.fillOrtho(cadastreCodeEditor, UI.RowHeight);

        photoTypeEditor = new PopupEdit(context, "类别", Fn.notEmpty(LastPhotoType, "房屋照片"));
        photoTypeEditor.enumValues(new String[]{"房屋照片", "房产证", "身份证", "户口本", "土地证", "门牌号码", "其它"});
        firstRow.fillOrtho(photoTypeEditor, UI.RowHeight);

        middle.fillOrtho(firstRow);

        LinearPane middleBottom = new LinearPane(context);
        qtButton = new TextButton(context, "展开", this);
        middleBottom.fill(qtButton);
        middle.fillOrtho(middleBottom, UI.RowHeight / 2);

        form1 = new LinearPane(context);
        form1.vertical();
        form1.showChildSepLine(true);
        UI.padHor(form1);
        UI.background(form1, Color.WHITE);

        popupEditName = new PopupEdit(context, "姓名", parName);
        form1.fillOrtho(popupEditName, UI.RowHeight);

        popupEditSfz = new PopupEdit(context, "身份证", parSfz);
        form1.fillOrtho(popupEditSfz, UI.RowHeight);

        popupEditzlwz = new PopupEdit(context, "座落位置", parzlwz);
        form1.fillOrtho(popupEditzlwz, UI.RowHeight);

        popupEditlxfs = new PopupEdit(context, "联系方式", parlxfs);
        form1.fillOrtho(popupEditlxfs, UI.RowHeight);

        popupEditybh = new PopupEdit(context, "预编号", parybh);
        form1.fillOrtho(popupEditybh, UI.RowHeight);

        popupEditdz = new PopupEdit(context, "东至", pardz);
        form1.fillOrtho(popupEditdz, UI.RowHeight);

        popupEditnz = new PopupEdit(context, "南至", parnz);
        form1.fillOrtho(popupEditnz, UI.RowHeight);

        popupEditxz = new PopupEdit(context, "西至", parxz);
        form1.fillOrtho(popupEditxz, UI.RowHeight);

        popupEditbz = new PopupEdit(context, "北至", parbz);
        form1.fillOrtho(popupEditbz, UI.RowHeight);

        middle.fillOrtho(form1);
        // form1 starts hidden; qtButton toggles it in onClick.
        form1.setVisibility(GONE);

        LinearPane footer = new LinearPane(context);

        confirmButton = new TextButton(context, "确定", this);
        cancelButton = new TextButton(context, "取消", this);

        footer.fill(confirmButton);
        footer.fill(cancelButton).leftMargin = UI.Padding;
        middle.fillOrtho(footer, UI.RowHeight).topMargin = UI.Padding;

        dockBottom(middle);
    }

    /**
     * Must be called before confirm. It records the source file that doRename moves and dispose
     * may delete, then starts playback with a media controller.
     */
    public void setPhoto(File f) {
        videoFile = f;
        videoView.setVideoPath(f.getAbsolutePath());
        videoView.setMediaController(new MediaController(getContext()));
        videoView.start();
    }

    /**
     * Replaces the prefilled parcel number or category; a null argument leaves that field as it
     * is.
     */
    public void setValue(String cadastreCode, String photoType) {
        if (cadastreCode != null)
            cadastreCodeEditor.textValue(cadastreCode);
        if (photoType != null)
            photoTypeEditor.textValue(photoType);
    }

    /**
     * Returns at most one record; an empty list means the number is not stored yet.
     */
    private List<ParcelTable> getParcelTableByNumber(String number) {
        return LitePal.where("ParcelNumber = ?", number)
                .limit(1).find(ParcelTable.class);
    }

    /**
     * Returns the moved file, or null with _message set. The checks run in a fixed order: empty
     * number, "/" in the number, the record limit, then directory creation. A failing check leaves
     * both the database and the file untouched. The record is saved before the move, so a failed
     * move still leaves the record written.
     */
    @SuppressLint("WrongThread")
    private File doRename() {
        File target = null;
        String parcelNumber = cadastreCodeEditor.textValue(), txtName = popupEditName.textValue(),
                txtSfzNumber = popupEditSfz.textValue(), txtZlwz = popupEditzlwz.textValue(),
                txtContactInfo = popupEditlxfs.textValue(), txtYNumber = popupEditybh.textValue(),
                txtEast = popupEditdz.textValue(), txtSouth = popupEditnz.textValue(),
                txtWest = popupEditxz.textValue(), txtNorth = popupEditbz.textValue();
        Date updateTime = new Date();

        if (Fn.empty(parcelNumber)) {
            _message = "宗地号不能为空";
            return null;
        }
        if(parcelNumber.contains("/")){
            _message = "宗地号包含特殊字符";
            return null;
        }
        // Upper-casing happens after validation but before the lookup, so both the record and the
        // file path use the converted number.
        if (SpUtils.getBoolean("IsUpperCase", false)) {
            parcelNumber = parcelNumber.toUpperCase();
        }
        List<ParcelTable> parcelTables = getParcelTableByNumber(parcelNumber);
        String photoType = photoTypeEditor.textValue();
        File f = App.newVideoFile(parcelNumber, photoType);
        // EzCount is the number of all stored parcel records, not only those with this number.
        int Year = SpUtils.getInt("share_count", 0), EzCount = LitePal.findAll(ParcelTable.class).size();
        // The limit is skipped when share_flag is set; otherwise GetCreatAuthority decides.
        if (!SpUtils.getBoolean("share_flag", false) && !GetCreatAuthority(f, EzCount, Year)) {
            _message = "当前已使用宗地数:" + EzCount + "已超出使用限制，你可以选择分享增加宗地使用数或者购买无限制使用";
            return null;
        }
        if (!Fn.makeParent(f)) {
            _message = "创建目录失败";
            return null;
        }
        // A new number creates a record. An existing record is rewritten only if one of its fields
        // differs from the form.
        if (parcelTables.size() == 0) {
            ParcelTable pt = new ParcelTable();
            pt.setParcelNumber(parcelNumber);
            pt.setName(txtName);
            pt.setAddress(txtZlwz);
            pt.setIDNumber(txtSfzNumber);
            pt.setContactInfo(txtContactInfo);
            pt.setyNumber(txtYNumber);
            pt.setFieldEast(txtEast);
            pt.setFieldSouth(txtSouth);
            pt.setFieldWest(txtWest);
            pt.setFieldNorth(txtNorth);
            pt.setUpdateTime(updateTime);
            pt.save();
        } else {
            ParcelTable pt = parcelTables.get(0);
            // Because equals is called on the form text, a null stored field always counts as a
            // change and causes a rewrite.
            if (!txtName.equals(pt.getName()) || !txtSfzNumber.equals(pt.getIDNumber()) || !txtZlwz.equals(pt.getAddress()) || !txtContactInfo.equals(pt.getContactInfo())
                    || !txtYNumber.equals(pt.getyNumber()) || !txtEast.equals(pt.getFieldEast()) || !txtSouth.equals(pt.getFieldSouth()) || !txtWest.equals(pt.getFieldWest()) || !txtNorth.equals(pt.getFieldNorth())) {
                pt.setParcelNumber(parcelNumber);
                pt.setName(txtName);
                pt.setAddress(txtZlwz);
                pt.setIDNumber(txtSfzNumber);
                pt.setContactInfo(txtContactInfo);
                pt.setyNumber(txtYNumber);
                pt.setFieldEast(txtEast);
                pt.setFieldSouth(txtSouth);
                pt.setFieldWest(txtWest);
                pt.setFieldNorth(txtNorth);
                pt.setUpdateTime(updateTime);
                pt.save();
            }
        }
        // Only a successful move updates the static last values, so after a failure the next panel
        // keeps the earlier prefill.
        try {
            renameFile(videoFile.getAbsolutePath(), f.getAbsolutePath());
            target = f;
            LastCadastreCode = parcelNumber;
            LastPhotoType = photoType;
            _message = null;
        } catch (Exception e) {
            _message = "保存录像失败";
            return null;
        }
        return target;
    }

    /**
     * Allows creation when the directory two levels above the target file already exists.
     * Otherwise the allowed record count depends on Year: 0 or less allows up to 9 records, 1
     * allows up to 14, and 2 or more allows up to 19. For example, Year 1 with 14 existing records
     * is refused.
     */
    private boolean GetCreatAuthority(File f, int ezCount, int Year) {
        boolean result = false;
        if (f.getParentFile().getParentFile().exists())
            result = true;
        else {
            if (Year <= 0) {
                if (ezCount < 10)
                    result = true;
            }
            else if (Year == 1) {
                if (ezCount < 15)
                    result = true;
            }
            else {
                if (ezCount < 20)
                    result = true;
            }
        }
        return result;
    }

    /**
     * File.renameTo signals failure only by returning false, so that result is turned into an
     * IOException, which doRename catches.
     */
    public static void renameFile(String oldPath, String newPath) throws IOException {
        File file = new File(oldPath);
        if (!file.renameTo(new File(newPath))) throw new IOException("重命名失败: " + oldPath);     // 重命名文件
    }

    @Override
    public void onClick(View view) {
        // On failure the panel stays open so the form can be corrected, and _message is cleared
        // once it has been shown.
        if (view == confirmButton) {
            File renameResult = doRename();
            if (renameResult == null) {
                UI.toast(getContext(), _message);
                App.log(_message);
                _message = null;
            } else {
                if (listeners != null) {
                    for (Listener l : listeners) {
                        l.afterVideoRename(this, renameResult);
                    }
                }
                // Listeners run before dispose, so they receive the new file before any cleanup of
                // the source.
                dispose();
                UI.removeFromParent(this);
            }
        } else if (view == cancelButton) {
            dispose();
            UI.removeFromParent(this);
        } else if (view == qtButton) {
            // The button's own label holds the toggle state.
            if (qtButton.getText().equals("展开")) {
                qtButton.setText("收起");
                form1.setVisibility(VISIBLE);
            } else {
                qtButton.setText("展开");
                form1.setVisibility(GONE);
            }
        }
    }

    @Override
    public void dispose() {
        // Requires setPhoto to have run, since videoFile is otherwise null.
        if (deleteSourceFile) {
            videoFile.delete();
        }
    }

    /**
     * Listeners are notified in registration order on confirm. A listener added twice is notified
     * twice.
     */
    public void addListener(Listener l) {
        if (listeners == null)
            listeners = new ArrayList<Listener>();
        listeners.add(l);
    }

    class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
        }
    }
}
