/*
 * Shows a captured photo full-screen with a bottom form for a parcel number, a photo category and
 * collapsible owner and boundary fields. On confirm it stores the form in the ParcelTable database
 * and writes a shrunk JPEG copy of the photo. The constructor prefills the form from the stored
 * SpUtils value ParentFile when it is set; otherwise it uses the last ParcelTable row with its
 * trailing five-digit counter increased. setPhoto must be called before confirming, since doRename
 * fails when no bitmap is loaded. Confirm runs doRename, which reports failures through _message;
 * on success the registered listeners receive the new file and the panel disposes of itself and
 * leaves its parent, as cancel also does.
 */
package com.elralio.nfdc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elralio.nfdc.model.ParcelTable;
import com.elralio.nfdc.utils.SpUtils;
import com.elralio.nfdc.view.LinearPane;
import com.elralio.nfdc.view.PopupEdit;
import com.elralio.nfdc.view.RelativePane;
import com.elralio.nfdc.view.TextButton;
import com.elralio.nfdc.view.UI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

import static com.elralio.nfdc.view.UI.Padding;
import static com.elralio.nfdc.view.UI.RowHeight;
import static com.elralio.nfdc.view.UI.background;
import static com.elralio.nfdc.view.UI.padHor;

public class RenamePanel extends RelativePane implements View.OnClickListener, Disposable {

    /**
     * Called after a successful confirm with the written JPEG file, once per registered listener
     * in registration order.
     */
    public static abstract interface Listener {
        public abstract void afterRename(RenamePanel panel, File file);
    }

    /**
     * Shared by every panel instance: it holds the parcel number of the last successful save, and
     * the constructor may replace it with the ParentFile value or a number derived from the last
     * row before prefilling the editor.
     */
    public static String LastCadastreCode = "";
    /**
     * Category of the last successful save; it stays empty until the first one.
     */
    public static String LastPhotoType = "";

    private ImageView imageView;
    private PopupEdit cadastreCodeEditor;
    private PopupEdit photoTypeEditor;

    private TextButton qtButton;
    private LinearPane form1;
    private PopupEdit popupEditName;
    private PopupEdit popupEditSfz;
    private PopupEdit popupEditzlwz;
    private PopupEdit popupEditlxfs;
    private PopupEdit popupEditybh;
    private PopupEdit popupEditdz;
    private PopupEdit popupEditnz;
    private PopupEdit popupEditxz;
    private PopupEdit popupEditbz;
    private TextButton confirmButton;
    private TextButton cancelButton;
    /**
     * Bitmap decoded in setPhoto; doRename shrinks it and dispose recycles it.
     */
    private Bitmap photo;
    private File photoFile = null;
    private List<Listener> listeners;
    /**
     * When true, dispose deletes the file given to setPhoto, on both confirm and cancel.
     */
    public boolean deleteSourceFile = false;
    /**
     * Prefill values for the expandable form, filled from the ParentFile row in the constructor;
     * otherwise they stay empty, except the address, which can come from the last row.
     */
    private String parName ="";
    private String parSfz ="";
    private String parzlwz ="";
    private String parlxfs ="";
    private String parybh ="";
    private String pardz ="";
    private String parnz ="";
    private String parxz ="";
    private String parbz ="";

    public RenamePanel(Context context) {
        super(context);
        stopBubbleEvent = true;
        setBackgroundColor(Color.BLACK);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The image fills the whole panel; the form is docked at the bottom over it.
        fill(imageView);

        LinearPane middle = new LinearPane(context);
        middle.vertical();
        middle.padding(Padding);

        // 属性
        LinearPane firstRow = new LinearPane(context);
        firstRow.vertical();
        firstRow.showChildSepLine(true);
        padHor(firstRow);
        background(firstRow, Color.WHITE);

        // LitePal数据库操作
        if (SpUtils.getString("ParentFile", "").equals("")){
            // With no ParentFile stored, the next parcel number is derived from the most recently
            // saved row.
            ParcelTable last_obj= LitePal.findLast(ParcelTable.class);
            if (last_obj != null){
                String lastParcelNumber = last_obj.getParcelNumber();
                String lastaddress= last_obj.getAddress()== null ? "":last_obj.getAddress();
                String Left="";
                int lastNum=0;
                // Only numbers longer than five characters are split; shorter or empty ones leave
                // LastCadastreCode as it was.
                if(!TextUtils.isEmpty(lastParcelNumber) && lastParcelNumber.length()>5){
                    try {
                        Left= lastParcelNumber.substring(0,lastParcelNumber.length()-5);
                        // The last five characters must parse as an integer; otherwise the catch
                        // offers the whole previous number unchanged.
                        lastNum= Integer.parseInt(lastParcelNumber.substring(lastParcelNumber.length()-5,lastParcelNumber.length()));
                    }
                    catch (Exception ex){
                        Left= "";
                        LastCadastreCode=lastParcelNumber;
                        lastNum= 0;
                    }
                }

                if (!Left.equals("")){
                    // Example: XY00042 splits into XY and 42, giving XY00043; a counter of 99999
                    // yields 100000, making the number one character longer.
                    LastCadastreCode=Left+String.format("%05d", lastNum+1); //00001
                    // The address is carried over only when a new number was derived.
                    parzlwz = lastaddress;
                }
            }
        }
        else {
            // With ParentFile set, its value is used as the parcel number as is, and the matching
            // row, if any, fills the form with nulls replaced by empty strings.
            LastCadastreCode = SpUtils.getString("ParentFile","");
            List<ParcelTable> parcelTables= GetparcelTableByNumber(SpUtils.getString("ParentFile",""));
            if (parcelTables.size()>0){
                parName = parcelTables.get(0).getName()== null ? "":parcelTables.get(0).getName();
                parSfz  = parcelTables.get(0).getIDNumber()==null ? "":parcelTables.get(0).getIDNumber();
                parlxfs = parcelTables.get(0).getContactInfo()==null ? "":parcelTables.get(0).getContactInfo();
                parzlwz = parcelTables.get(0).getAddress()== null ? "":parcelTables.get(0).getAddress();
                parybh = parcelTables.get(0).getyNumber()== null ? "":parcelTables.get(0).getyNumber();
                pardz = parcelTables.get(0).getFieldEast()== null ? "":parcelTables.get(0).getFieldEast();
                parnz = parcelTables.get(0).getFieldSouth()== null ? "":parcelTables.get(0).getFieldSouth();
                parxz = parcelTables.get(0).getFieldWest()== null ? "":parcelTables.get(0).getFieldWest();
                parbz = parcelTables.get(0).getFieldNorth()== null ? "":parcelTables.get(0).getFieldNorth();
            }

        }

        cadastreCodeEditor = new PopupEdit(context, "宗地号", LastCadastreCode); // 属性0
        firstRow.fillOrtho(cadastreCodeEditor, RowHeight);

        // The category starts from the last saved one, with 房屋照片 passed as the fallback.
        photoTypeEditor = new PopupEdit(context, "类别", Fn.notEmpty(LastPhotoType, "房屋照片")); // 属性1
        photoTypeEditor.enumValues(new String[]
                {"房屋照片", "房产证", "身份证", "户口本", "土地证", "门牌号码", "其它"});
        firstRow.fillOrtho(photoTypeEditor, RowHeight);


        middle.fillOrtho(firstRow); // 添加属性

        // button
        LinearPane middleBottom = new LinearPane(context); // 添加按钮
        // Its label doubles as the toggle state that onClick reads.
        qtButton = new TextButton(context,"展开",this);
        middleBottom.fill(qtButton);
        middle.fillOrtho(middleBottom, RowHeight / 2); // 添加按钮,两个按钮间距

        // form1
        form1 = new LinearPane(context);
        form1.vertical();
        form1.showChildSepLine(true);
        padHor(form1);
        background(form1, Color.WHITE);


        popupEditName = new PopupEdit(context, "姓名", parName);
        form1.fillOrtho(popupEditName, RowHeight);

        popupEditSfz = new PopupEdit(context, "身份证", parSfz);
        form1.fillOrtho(popupEditSfz, RowHeight);

        popupEditzlwz = new PopupEdit(context, "座落位置", parzlwz);
        form1.fillOrtho(popupEditzlwz, RowHeight);

        popupEditlxfs = new PopupEdit(context, "联系方式", parlxfs);
        form1.fillOrtho(popupEditlxfs, RowHeight);

        popupEditybh = new PopupEdit(context, "预编号", parybh);
        form1.fillOrtho(popupEditybh, RowHeight);

        popupEditdz = new PopupEdit(context, "东至", pardz);
        form1.fillOrtho(popupEditdz, RowHeight);

        popupEditnz = new PopupEdit(context, "南至", parnz);
        form1.fillOrtho(popupEditnz, RowHeight);

        popupEditxz = new PopupEdit(context, "西至", parxz);
        form1.fillOrtho(popupEditxz, RowHeight);

        popupEditbz = new PopupEdit(context, "北至", parbz);
        form1.fillOrtho(popupEditbz, RowHeight);

        middle.fillOrtho(form1); // 添加属性
        // The extra fields start hidden until the toggle button is pressed.
        form1.setVisibility(View.GONE);

        // button
        LinearPane footer = new LinearPane(context); // 添加按钮
        confirmButton = new TextButton(context,"确定", this);
        footer.fill(confirmButton);
        cancelButton = new TextButton(context, "取消", this);
        footer.fill(cancelButton).leftMargin = Padding;

        middle.fillOrtho(footer, RowHeight).topMargin = Padding; // 添加按钮,两个按钮间距

        dockBottom(middle); // 显示居底端
    }


    /**
     * Decodes the whole file into memory at full size; the bitmap is kept until dispose.
     */
    public void setPhoto(File f) {
        photoFile = f;
        photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
        imageView.setImageBitmap(photo);
    }

    /**
     * Null arguments leave the corresponding editor untouched.
     */
    public void setValue(String cadastreCode, String photoType) {
        if (cadastreCode != null) cadastreCodeEditor.textValue(cadastreCode);
        if (photoType != null) photoTypeEditor.textValue(photoType);
    }

    /**
     * Matches the stored number exactly and returns at most one row, or an empty list when none
     * match.
     */
    private List<ParcelTable> GetparcelTableByNumber(String number){

        return LitePal.where("ParcelNumber = ?", number).limit(1).find(ParcelTable.class);
    }

    /**
     * Failure text set by doRename, then read and cleared by onClick.
     */
    private String _message = null;
    @SuppressLint("WrongThread")
    private File doRename() {
        // LitePal数据库操作
        String parcelNumber = cadastreCodeEditor.textValue();
        String ParcelName = popupEditName.textValue();
        String IDNumber = popupEditSfz.textValue();
        String Address = popupEditzlwz.textValue(); // 座落位置
        String Contactinfo = popupEditlxfs.textValue();
        String ybh = popupEditybh.textValue();
        String dz = popupEditdz.textValue();
        String nz = popupEditnz.textValue();
        String xz = popupEditxz.textValue();
        String bz = popupEditbz.textValue();
        // These checks run before any database or file work, so an empty number or one containing
        // a slash changes nothing.
        if (Fn.empty(parcelNumber)) {
            this._message = "宗地号不能为空";
            return null;
        }
        if (parcelNumber.contains("/")) {
            this._message = "宗地号包含特殊字符";
            return null;
        }
        // Uppercasing happens after validation and before the lookup, so the stored row, the file
        // name and LastCadastreCode all use the uppercased number.
        boolean IsUpperCase = SpUtils.getBoolean("IsUpperCase",false);
        if (IsUpperCase)
        {
            parcelNumber = parcelNumber.toUpperCase();
        }
        List<ParcelTable> tempList =GetparcelTableByNumber(parcelNumber);
        String photoType = this.photoTypeEditor.textValue();
        File out = App.newPhotoFile(parcelNumber, photoType);
        int share_count = SpUtils.getInt("share_count", 0);
        // Rows are counted before this save, so a new parcel is judged against the existing total.
        int totalTable = LitePal.findAll(ParcelTable.class).size();
        // When share_flag is set, the row limit is skipped entirely.
        if (SpUtils.getBoolean("share_flag",false) ){
             // do nothing

        } else {
            if ( GetCreatAuthority(out,totalTable,share_count)){
                // do nothing
            }
            else {
                this._message = "当前已使用宗地数:"+totalTable+"已超出使用限制，你可以选择分享增加宗地使用数或者购买无限制使用";
                return null;
            }
        }


        // Directory creation comes after the limit check and before the database write.
        if (!Fn.makeParent(out)) {
            this._message = "创建目录失败";
            return null;
        }
        // A row is inserted only when none matches. An existing row is saved only when one of its
        // fields differs from the form.
        if (tempList.size() == 0) {
            ParcelTable saveParcelTable = new ParcelTable();
            saveParcelTable.setParcelNumber(parcelNumber);
            saveParcelTable.setName(ParcelName);
            saveParcelTable.setAddress(Address);
            saveParcelTable.setIDNumber(IDNumber);
            saveParcelTable.setContactInfo(Contactinfo);
            saveParcelTable.setyNumber(ybh);
            saveParcelTable.setFieldEast(dz);
            saveParcelTable.setFieldSouth(nz);
            saveParcelTable.setFieldWest(xz);
            saveParcelTable.setFieldNorth(bz);
            saveParcelTable.setUpdateTime(new java.util.Date());
            saveParcelTable.save();
        } else {
            // The form values are the receivers of equals, so a null stored field counts as a
            // difference and triggers a save.
            ParcelTable parcelTable = tempList.get(0);
            if (!ParcelName.equals(parcelTable.getName()) || !IDNumber.equals(parcelTable.getIDNumber()) || !Address.equals(parcelTable.getAddress()) || !Contactinfo.equals(parcelTable.getContactInfo())
                    || !ybh.equals(parcelTable.getyNumber()) || !dz.equals(parcelTable.getFieldEast()) || !nz.equals(parcelTable.getFieldSouth()) || !xz.equals(parcelTable.getFieldWest()) || !bz.equals(parcelTable.getFieldNorth())){
                parcelTable.setParcelNumber(parcelNumber);
                parcelTable.setName(ParcelName);
                parcelTable.setAddress(Address);
                parcelTable.setIDNumber(IDNumber);
                parcelTable.setContactInfo(Contactinfo);
                parcelTable.setyNumber(ybh);
                parcelTable.setFieldEast(dz);
                parcelTable.setFieldSouth(nz);
                parcelTable.setFieldWest(xz);
                parcelTable.setFieldNorth(bz);
                parcelTable.setUpdateTime(new java.util.Date());
                parcelTable.save();
            }
        }

        // The database row is already written here, so a missing photo or a failed shrink or write
        // leaves the record saved without a new image file.
        Bitmap scaled = this.photo == null ? null : Fn.shrink(this.photo, App.PhotoSize);
        if (scaled == null) {
            this._message = "调整图片失败";
            return null;
        }
        try {
            FileOutputStream out2 = new FileOutputStream(out);
            // Writes the shrunk bitmap at JPEG quality 90.
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out2);
            out2.close();
            // The shared last values change only after a successful write, so a failed confirm
            // keeps the previous suggestions.
            LastCadastreCode = parcelNumber;
            LastPhotoType = photoType;
            scaled.recycle();
            this._message = null;
            return out;
        } catch (IOException e) {
            this._message = "保存图片失败";
            return null;
        }
    }

    /**
     * Allows the save when the output file's grandparent directory already exists. Otherwise the
     * limit grows with shares: under 10 rows with no shares, under 15 with one, and under 20 with
     * two or more. Example: sharecount 1 with 14 rows allows the save, while 15 rows refuses it.
     */
    private boolean GetCreatAuthority(File out , int totalcount,int sharecount) {
        if (out.getParentFile().getParentFile().exists()){ // 目录存在返回true
            return true;
        }
        if (sharecount <= 0){
            //没分享, 能免费用的宗地数。 totalcount需要<10
            return totalcount < 10;
        }
        else if (sharecount == 1){
            // 一个朋友, 能免费用的宗地数。 totalcount需要<15
            return totalcount < 15;
        }
        else {
            // 两个朋友, 能免费用的宗地数。 totalcount需要<20
            return totalcount < 20;
        }

    }

    @Override
    public void onClick(View v) {
        // On failure the panel stays open with its input, showing and logging the message.
        if (v == confirmButton) {
            File f = doRename();
            if (f == null) {
                UI.toast(getContext(), _message);
                App.log(_message);
                _message = null;
                return;
            }
            if (listeners != null) {
                for (Listener listener : listeners) {
                    listener.afterRename(RenamePanel.this, f);
                }
            }
            // Disposal and removal happen after the listeners run, so they can still read the
            // panel.
            dispose();
            UI.removeFromParent(this);
        } else if (v == cancelButton) {
            dispose();
            UI.removeFromParent(this);
        }
        else if (v == qtButton) {
            // The toggle decides by the current label, switching both the label and the form's
            // visibility together.
            if (qtButton.getText().equals("展开")) {
                qtButton.setText("收起");
                form1.setVisibility(View.VISIBLE);
            } else {
                qtButton.setText("展开");
                form1.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void dispose() {
        // Runs on both confirm and cancel; the view is cleared before the bitmap is recycled so it
        // no longer draws a recycled bitmap.
        if (deleteSourceFile) photoFile.delete();
        imageView.setImageBitmap(null);
        if (photo != null) photo.recycle();
    }

    public void addListener(Listener listener) {
        // The list is created on first registration; duplicates are kept and each is notified.
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }
}
