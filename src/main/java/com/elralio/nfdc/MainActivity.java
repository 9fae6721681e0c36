/*
 * Runs the app's main screen, where the user captures, imports and browses parcel photos and
 * videos and moves parcel records in and out of Excel sheets. onCreate builds a title bar, a
 * ManagePanel for browsing folders and a bottom band of buttons, then keeps two things in step:
 * each parcel folder under the photo root gets a LitePal ParcelTable record, and each record gets
 * a folder. Camera, picker and Excel results return through onActivityResult. The temporary
 * capture files survive a recreation through the saved instance state. Follow-up panels such as
 * RenamePanel are layered over the content through overlap(), and back closes them first. When a
 * network is up, it also asks a server whether a newer build exists.
 */
package com.elralio.nfdc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elralio.nfdc.adapter.ImportAdapter;
import com.elralio.nfdc.base.AppDownloadManager;
import com.elralio.nfdc.base.Tools;
import com.elralio.nfdc.model.ParcelTable;
import com.elralio.nfdc.utils.FileUtil;
import com.elralio.nfdc.utils.SpUtils;
import com.elralio.nfdc.view.LinearPane;
import com.elralio.nfdc.view.RelativePane;
import com.elralio.nfdc.view.TextButton;
import com.elralio.nfdc.view.UI;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.shidian.excel.ExcelUtils;
import com.shidian.excel.ImportExcel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Acts as its own click listener for every button and as the rename listener, so each finished
 * rename opens the folder that received the file.
 */
public class MainActivity extends Activity implements View.OnClickListener, RenamePanel.Listener, RenameVideoPanel.Listener {

    /**
     * The four request codes must stay distinct, because onActivityResult picks its branch only by
     * this value.
     */
    private static final int ReqCodeCamera = 1;
    private static final int ReqCodeImport = 2;
    private static final int ReqVideoCamera = 3;
    private static final int ReqCodeExcelImport = 4;
    /**
     * contentView is the root pane: the body fills it, the button band and loop panel are docked
     * to its bottom, and overlapped panels are added on top of it.
     */
    private RelativePane contentView;
    private ManagePanel managePanel;
    private ImageView userButton;
    private TextButton shotButton;
    private TextButton videoButton;
    private TextButton importButton;
    private TextButton helpButton;
    private TextButton statButton;
    private TextButton excelButton;
    private TextButton excelImport;
    /**
     * Set just before a capture intent is launched and read again when the result arrives;
     * onSaveInstanceState keeps it, so it survives the system recreating this activity while the
     * camera is open.
     */
    private File tempPhotoFile;
    private File tempVideoFile;
    /**
     * Holds the single panel currently layered by overlap(); onBackPressed removes it and clears
     * this reference.
     */
    private View overlapView = null;
    //存储权限申请
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Kept apart from 222 and 223, the camera request codes that onRequestPermissionsResult also
     * handles.
     */
    private static final int REQUEST_PERMISSION_CODE = 20;

    private String stime = "";
    private String etime = "";

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        UI.hideActionBar(this);
        App.mainActivity = this;
        if (state != null) {    // the camera's output files, when the system recreated this screen meanwhile
            tempPhotoFile = (File) state.getSerializable("tempPhotoFile");
            tempVideoFile = (File) state.getSerializable("tempVideoFile");
        }
        // The storage permission result arrives asynchronously, after onCreate has finished, so
        // its handler can safely call managePanel.updateList on the panel built below.
        authorize();
        Intent intent = getIntent();
        stime = intent.getStringExtra("stime");
        etime = intent.getStringExtra("etime");
        //获取文件夹列表
        getFileList();
        //创建根布局
        this.contentView = new RelativePane(this);
        {
            contentView.setBackgroundColor(Color.WHITE);

            //创建主体布局，包含title和content
            LinearPane body = new LinearPane(this);
            {
                body.vertical();

                //创建标题面板，包含app名称，左边用户按钮（ImageView），右边帮助
                RelativePane titlePane = new RelativePane(this);
                {
                    titlePane.setBackgroundColor(UI.ThemeBgColor);

                    TextView nameView = UI.label(this, App.AppName, UI.ThemeFgColor);
                    nameView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    titlePane.fill(nameView);

                    this.userButton = new ImageView(this);
                    userButton.setImageDrawable(getResources().getDrawable(R.drawable.person));
                    userButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    userButton.setOnClickListener(this);
                    titlePane.dockLeft(userButton, (int) (UI.RowHeight * 1.5));

                    this.helpButton = new TextButton(this, "帮助", this);
                    titlePane.dockRight(helpButton, (int) (UI.RowHeight * 1.5));
                }
                body.fillOrtho(titlePane, UI.RowHeight);

                //创建照片管理
                this.managePanel = new ManagePanel(this);
                body.fill(managePanel);
            }
            contentView.fill(body);

            // Each button is 2.5 row heights wide, and the loop panel docked below reuses the same
            // value as its height.
            int sz = (int) (UI.RowHeight * 2.5);
            LinearPane band = new LinearPane(this);
            {
                band.horizontal();
                band.setGravity(Gravity.END);

                excelButton = new TextButton(this, "导出excel", this);
                band.fillOrtho(excelButton, sz, 1);

                excelImport = new TextButton(this, "导入excel", this);
                band.fillOrtho(excelImport, sz, 1).leftMargin = UI.Padding;

                statButton = new TextButton(this, "统计", this);
                band.fillOrtho(statButton, sz, 1).leftMargin = UI.Padding;
                importButton = new TextButton(this, "导入", this);//照片
                band.fillOrtho(importButton, sz, 1).leftMargin = UI.Padding;

                videoButton = new TextButton(this, "录像", this);
                band.fillOrtho(videoButton, sz, 1).leftMargin = UI.Padding;

                shotButton = new TextButton(this, "拍照", this);
                band.fillOrtho(shotButton, sz, 1).leftMargin = UI.Padding;
            }
            contentView.dockBottom(band, UI.RowHeight, UI.Padding, UI.Padding, UI.Padding);

            LoopPanel loop = new LoopPanel(this);
            contentView.dockBottom(loop, sz).bottomMargin = UI.RowHeight + UI.RowHeight;   // the band's docked height (it is not laid out yet) and a row


        }
        this.setContentView(contentView);
        //判断网络是否正常
        if(isConnectIsNomarl()) {
            //更新APP
            mDownloadManager = new AppDownloadManager(this);
            // The download manager exists only when a network was found here, so onResume, onPause
            // and showUpdataDialog all depend on this branch having run.
            updateAppVersion(this);
        }

        // Unless the share flag is set, every stored record gets its folder created; this must run
        // after managePanel exists, because InitializeDirector ends by refreshing it.
        boolean sharedFlag=SpUtils.getBoolean("share_flag",false);//是否分享
        if(!sharedFlag){
            List<ParcelTable>parcelTables=LitePal.findAll(ParcelTable.class);
            InitializeDirector(parcelTables);
        }
    }


    //获取源文件夹列表
    public void getFileList() {
        // Mirrors the photo root into the database: each subfolder whose name has no matching
        // ParcelNumber record gets a new record with that exact name and the current time. Plain
        // files are skipped, and a missing or unreadable root (listFiles returning null) does
        // nothing.
        File[] files = App.photoFile().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {//是文件夹
                String name = file.getName();

                // The match is exact, so a folder "a1" and a record "A1" count as different
                // parcels here.
                List<ParcelTable>parcelTables= LitePal.where("ParcelNumber=?", name)
                        .find(ParcelTable.class);
                if(parcelTables.size()==0){
                    ParcelTable parcelTable=new ParcelTable();
                    parcelTable.setParcelNumber(name);
                    parcelTable.setUpdateTime(new Date());
                    parcelTable.save();
                }
            }
        }
    }


    /**
     * Only one overlay is tracked; calling this again while one is shown replaces the reference,
     * and back then removes only the newest one.
     */
    public void overlap(View view) {
        this.overlapView = view;
        contentView.fill(view);
    }

    @Override protected void onResume() {
        super.onResume();
        if (null != this.mDownloadManager) {
            this.mDownloadManager.resume();
        }
        // IsRefresh is a one-shot flag: it is cleared after a refresh, so the list reloads once
        // per time it is set, not on every resume.
        boolean isRefresh=SpUtils.getBoolean("IsRefresh",false);
        if(isRefresh)
        {
            managePanel.updateList();//刷新数据列表
            SpUtils.putBoolean("IsRefresh",false);
        }
    }

    /**
     * Pairs with resume() in onResume, so the download manager is told about each move between
     * foreground and background.
     */
    @Override protected void onPause() {
        super.onPause();
        if (null != this.mDownloadManager) {
            this.mDownloadManager.onPause();
        }
    }

    /**
     * Buttons are told apart by identity with the fields set in onCreate; a view not listed here
     * is ignored.
     */
    @Override public void onClick(View v) {
        if (v == this.shotButton) {
            if (Build.VERSION.SDK_INT >= 23) {
                // 222 and 223 have to match the cases in onRequestPermissionsResult, which reopen
                // the photo or the video camera once permission is granted; on a first denial
                // nothing is launched here.
                int REQUEST_CODE_CAMERA = 222;
                String[] permissions = {Manifest.permission.CAMERA};

                // 验证是否许可权限
                int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

                if (result != PackageManager.PERMISSION_GRANTED) {
                    // 申请权限
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_CAMERA);
                    return;
                } else {
                    openCamra();
                }
            }else{
                openCamra();
            }
        } else if (v == this.videoButton) {
            if (Build.VERSION.SDK_INT >= 23) {
                int REQUEST_CODE_CAMERA = 223;
                String[] permissions = {Manifest.permission.CAMERA};

                // 验证是否许可权限
                int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

                if (result != PackageManager.PERMISSION_GRANTED) {
                    // 申请权限
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_CAMERA);
                    return;
                } else {
                    openCamraVideo();
                }
            }else{
                 openCamraVideo();
            }
        } else if (v == this.importButton) {
            // Only JPEG images are offered; the chosen content is copied in the ReqCodeImport
            // branch of onActivityResult.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/jpeg");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, MainActivity.ReqCodeImport);
        } else if (v == this.statButton) {
            UI.inform(new StatisticPane(this));
        } else if (v == this.helpButton) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (v == this.userButton) {
            startActivity(new Intent(this, UserCenterActivity.class));
        } else if(v==this.excelButton){
            exportExcel();
        }else if(v==this.excelImport){
            ImportExcel();
        }
    }

    private void ImportExcel(){
        //选择文件excel
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { XLS , XLS1, XLSX});
        startActivityForResult(intent,ReqCodeExcelImport);
    }

    final String XLS = "application/vnd.ms-excel";
    final String XLS1="application/x-excel";
    final String XLSX="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";


    //导入excel
    private void ImportExcelDate(final List<ImportExcel>importExcels){
        // flag is the stored share count, which picks the limit in GetCreatAuthority; num counts
        // every entry in the photo root, folders and files alike, as the parcels already used.
        final int flag=SpUtils.getInt("share_count", 0);
        File[]files=App.photoFile().listFiles();
        final int num=files!=null?files.length:0;
        //创建进度条
        initProgressDialog("正在导入数据...");
        // nums counts rows whose trimmed, upper-cased parcel number already has a record; blank
        // numbers never count here.
        int nums=0;
        for(ImportExcel importExcel:importExcels){
            if (importExcel.getParcelNumber() != null&&!importExcel.getParcelNumber().equals("")) {
                String parcelNumber=importExcel.getParcelNumber().trim().toUpperCase();
                if(IsParcelTableByNumber(parcelNumber))
                {
                    nums++;
                }
            }
        }
        // Everything not counted as existing is treated as new, including rows with a blank
        // number, which MkDirectory later skips. For example, 12 rows of which 4 exist give 8.
        int nums_null=importExcels.size()-nums;
        // The quota applies only while nothing has been shared. With 8 folders, 3 new rows and a
        // share count of 0, 11 is not below 10, so the import stops before anything is written.
        if(!SpUtils.getBoolean("share_flag",false))//没有分享
        {
            boolean auth_flag=GetCreatAuthority(num+nums_null,flag);
            if(!auth_flag)//没权限直接返回
            {
                Toast.makeText(this, "导入失败！已使用宗地数:" + num + "超出使用限制，你可以选择分享增加宗地使用数或者购买无限制使用", Toast.LENGTH_LONG).show();
                closeProgressDialog();
                return;
            }
        }
        // When some rows already exist, the user chooses: overwrite updates those records, while
        // cancel still imports the new rows and leaves the existing records untouched. The
        // progress dialog stays up until MkDirectory closes it.
        if(nums>0)
        {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("提示")
                    .setMessage("已存在导入数据中的"+nums+"条宗地信息！是否覆盖数据?")
                    .setPositiveButton("覆盖", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MkDirectory(importExcels,true);
                            dialog.dismiss();
                        }

                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    MkDirectory(importExcels,false);
                    dialog.dismiss();
                }

            }).create().show();
        }else{
            MkDirectory(importExcels,false);
        }
    }

    /**
     * 关闭等待框
     */
    private void closeProgressDialog() {
        // Safe to call when no dialog was ever created, or when it is already dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private ProgressDialog progressDialog;
    /**
     * Each call replaces the field with a new dialog, so closeProgressDialog only reaches the most
     * recently created one.
     */
    private void initProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * 根据导入表信息创建文件夹
     */
    private void MkDirectory(final List<ImportExcel>importExcels,boolean addNew){
        // Rows with a null or empty parcel number are skipped. The others are trimmed and
        // upper-cased, so the record key, the duplicate check in ImportExcelDate and the folder
        // name all agree.
        for(ImportExcel item:importExcels){
            if (item.getParcelNumber() != null&&!item.getParcelNumber().equals("")) {
                ParcelTable parcelTable = new ParcelTable();
                parcelTable.setParcelNumber(item.getParcelNumber().trim().toUpperCase());
                // Null cells become empty strings, so the stored records and later Excel exports
                // never hold nulls.
                String name = item.getName() == null ? "" : item.getName();
                parcelTable.setName(name);
                String address = item.getAddress() == null ? "" : item.getAddress();
                parcelTable.setAddress(address);
                String idnumber = item.getIDNumber() == null ? "" : item.getIDNumber();
                parcelTable.setIDNumber(idnumber);
                String contactinfo = item.getContactInfo() == null ? "" : item.getContactInfo();
                parcelTable.setContactInfo(contactinfo);
                String ynumnber = item.getyNumber() == null ? "" : item.getyNumber();
                parcelTable.setyNumber(ynumnber);
                String FieldEast = item.getFieldEast() == null ? "" : item.getFieldEast();
                parcelTable.setFieldEast(FieldEast);
                String FieldSouth = item.getFieldSouth() == null ? "" : item.getFieldSouth();
                parcelTable.setFieldSouth(FieldSouth);
                String FieldWest = item.getFieldWest() == null ? "" : item.getFieldWest();
                parcelTable.setFieldWest(FieldWest);
                String FieldNorth = item.getFieldNorth() == null ? "" : item.getFieldNorth();
                parcelTable.setFieldNorth(FieldNorth);

                // Uses mkdir, not mkdirs, so a folder is created only if its nfdc parent already
                // exists; when creation fails, the record for that row is not saved at all.
                String pathname =Environment.getExternalStorageDirectory() + "/nfdc/" + item.getParcelNumber().trim().toUpperCase() +"/";
                File dirPath=new File(pathname);
                if (!dirPath.exists()) {
                    //创建目录
                    boolean br=dirPath.mkdir();
                    if(br)
                    {
                        ImportUpdateData(parcelTable,addNew);
                    }
                }else{
                    ImportUpdateData(parcelTable,addNew);
                }
            }
        }
        //刷新宗地列表
        managePanel.updateList();
        //关闭进度条
        closeProgressDialog();
    }

    //为宗地表中的记录初始化文件夹
    private void InitializeDirector(List<ParcelTable>parcelTables){
        // The reverse direction of getFileList: each record with a non-empty number gets a folder
        // under nfdc named by its trimmed number, with case kept as stored. Failures of mkdir are
        // ignored.
        for(ParcelTable item:parcelTables){
            if (item.getParcelNumber() != null&&!item.getParcelNumber().equals("")) {
                String pathname =Environment.getExternalStorageDirectory() + "/nfdc/" + item.getParcelNumber().trim()+"/";
                File dirPath=new File(pathname);
                if (!dirPath.exists()) {
                    //创建目录
                    dirPath.mkdir();
                }
            }
        }
        // The panel is refreshed even when no folder was created, so it always shows the current
        // records.
        managePanel.updateList();
    }

    //插入新记录，已存在时按需覆盖更新
    private static void ImportUpdateData(ParcelTable parcelTable,boolean isUpdate){
        // Looks up at most one record with the same number. If one exists, it is overwritten only
        // when isUpdate is true, with the time set to now; otherwise the incoming record is
        // inserted as given.
        List<ParcelTable> parcelTables= LitePal.where("ParcelNumber=?", parcelTable.getParcelNumber())
                .limit(1).find(ParcelTable.class);
        if(parcelTables.size()>0){
            if(isUpdate)
            {
                ParcelTable myParcelTable = parcelTables.get(0);
                // The key is trimmed again here; the stored record keeps its own id and is saved
                // in place instead of being duplicated.
                myParcelTable.setParcelNumber(parcelTable.getParcelNumber().trim());
                String name = parcelTable.getName() == null ? "" : parcelTable.getName();
                myParcelTable.setName(name);
                String address = parcelTable.getAddress() == null ? "" : parcelTable.getAddress();
                myParcelTable.setAddress(address);
                String idnumber = parcelTable.getIDNumber() == null ? "" : parcelTable.getIDNumber();
                myParcelTable.setIDNumber(idnumber);
                String contactinfo = parcelTable.getContactInfo() == null ? "" : parcelTable.getContactInfo();
                myParcelTable.setContactInfo(contactinfo);
                String ynumnber = parcelTable.getyNumber() == null ? "" : parcelTable.getyNumber();
                myParcelTable.setyNumber(ynumnber);
                String FieldEast = parcelTable.getFieldEast() == null ? "" : parcelTable.getFieldEast();
                myParcelTable.setFieldEast(FieldEast);
                String FieldSouth = parcelTable.getFieldSouth() == null ? "" : parcelTable.getFieldSouth();
                myParcelTable.setFieldSouth(FieldSouth);
                String FieldWest = parcelTable.getFieldWest() == null ? "" : parcelTable.getFieldWest();
                myParcelTable.setFieldWest(FieldWest);
                String FieldNorth = parcelTable.getFieldNorth() == null ? "" : parcelTable.getFieldNorth();
                myParcelTable.setFieldNorth(FieldNorth);
                myParcelTable.setUpdateTime(new Date());
                myParcelTable.save();
            }
        }else{
            parcelTable.save();
        }
    }

    /**
     * Exact match on the given number; callers pass it already trimmed and upper-cased.
     */
    private boolean IsParcelTableByNumber(String parcelNumber){
        List<ParcelTable> parcelTables= LitePal.where("ParcelNumber=?", parcelNumber)
                .limit(1).find(ParcelTable.class);
        if(parcelTables.size()>0)
            return true;
        return false;
    }

    private void ShowImportExcel(final List<ImportExcel>importExcels){
        final View dialog = LayoutInflater.from(this).inflate(R.layout.import_list,null);
        final ListView listView = dialog.findViewById(R.id.list);
        listView.setAdapter(new ImportAdapter(App.getContext(),importExcels));
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("导入Excel");
        alertDialog.setView(dialog);
        alertDialog.setButton(Dialog.BUTTON_POSITIVE, "导出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for(ImportExcel item:importExcels){
                }
                dialog.dismiss();
            }
        });
        alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Header order matches the column order that getRecordData builds: number, name, ID, address,
     * contact, pre-number, then east, south, west and north.
     */
    private static String[] title = { "宗地号", "姓名", "身份证", "座落位置", "联系方式", "预编号", "东至", "南至", "西至", "北至" };
    private String excelfileName;
    private File excelfile;
    private ArrayList<ArrayList<String>> recordList;
    /**
     * Makes sure Record exists under the storage root, creates the sheet with its header row, then
     * writes one row per stored parcel to the same path.
     */
    public void exportExcel() {
        excelfile = new File(getSDPath() + "/Record");
        makeDir(excelfile);
        String excelFilePath = (excelfile + "/宗地信息表.xls");
        ExcelUtils.initExcel(excelFilePath, title);
        excelfileName = (getSDPath() + "/Record/宗地信息表.xls");

        // This local shadows the field, but both refer to the same list, because getRecordData
        // assigns the field and then returns it.
        ArrayList<ArrayList<String>> recordList = getRecordData();

        ExcelUtils.writeObjListToExcel(recordList, excelfileName, this);

    }

    /**
     * Reads every ParcelTable record in the order LitePal returns them and turns each one into a
     * row of ten strings, with null fields written as empty strings.
     */
    private ArrayList<ArrayList<String>> getRecordData() {
        recordList = new ArrayList<ArrayList<String>>();
        List<ParcelTable>parcelTables=LitePal.findAll(ParcelTable.class);
        for (int i = 0; i < parcelTables.size(); i++) {
            ParcelTable parcelTable=parcelTables.get(i);
            ArrayList<String> beanList = new ArrayList<String>();
            beanList.add(parcelTable.getParcelNumber()==null?"":parcelTable.getParcelNumber());
            beanList.add(parcelTable.getName()==null?"":parcelTable.getName());
            beanList.add(parcelTable.getIDNumber()==null?"":parcelTable.getIDNumber());
            beanList.add(parcelTable.getAddress()==null?"":parcelTable.getAddress());
            beanList.add(parcelTable.getContactInfo()==null?"":parcelTable.getContactInfo());
            beanList.add(parcelTable.getyNumber()==null?"":parcelTable.getyNumber());
            beanList.add(parcelTable.getFieldEast()==null?"":parcelTable.getFieldEast());
            beanList.add(parcelTable.getFieldSouth()==null?"":parcelTable.getFieldSouth());
            beanList.add(parcelTable.getFieldWest()==null?"":parcelTable.getFieldWest());
            beanList.add(parcelTable.getFieldNorth()==null?"":parcelTable.getFieldNorth());
            recordList.add(beanList);
        }
        return recordList;
    }


    /**
     * Creates the missing ancestors first, top down, by recursion. For /a/b/c with only /a
     * present, it makes /a/b and then /a/b/c. The result of mkdir is not checked.
     */
    public void makeDir(File dir) {
        if (!dir.getParentFile().exists()) {
            makeDir(dir.getParentFile());
        }
        dir.mkdir();
    }

    /**
     * Returns the external storage root as a path string, but only when the storage state is
     * mounted.
     */
    private String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取根目录
        }
        return sdDir.toString();

    }

    /**
     * App.newPhotoFile may return null, and then no camera is started and the old temporary file
     * reference is lost.
     */
    private void openCamra() {
        this.tempPhotoFile = App.newPhotoFile();
        if (null != this.tempPhotoFile) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes straight to this file through a file Uri; onActivityResult then
            // hands the same file to RenamePanel.
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.tempPhotoFile));
            startActivityForResult(i, ReqCodeCamera);
        }
    }

    /**
     * Same flow as openCamra, but for video: the result comes back under ReqVideoCamera and goes
     * to RenameVideoPanel.
     */
    private void openCamraVideo(){
        this.tempVideoFile = App.newVideoFile();
        if (null != this.tempVideoFile) {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.tempVideoFile));
            startActivityForResult(i, ReqVideoCamera);
         }
    }

    private boolean isConnectIsNomarl() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports itself available; the type name
        // is just logged.
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i("通了没！", "当前网络名称：" + name);
            return true;
        } else {
            Log.i("通了没！", "没有可用网络");
            return false;
        }
    }

    /**
     * Posts the MD5 of the app id as a multipart form and compares the server's version code with
     * the installed one. Every failure, whether network, JSON or number parsing, is only printed,
     * so the app simply carries on without an update prompt.
     */
    private void updateAppVersion(final Context context) {
        try {
            String md5str = ChLicence.md5(ChLicence.ThisAppId);
            final int versionCode = Tools.getVersion(context);
            OkGo.<String>post("https://license-server.example/CheckVersion.ashx")
                    .tag(this)                      // 请求的 tag, 主要用于取消对应的请求
                    .headers("header1", "headerValue1")//
                    .params("app_id_md5", md5str)
                    .isMultipart(true)              // 强制使用 multipart/form-data 表单上传
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            try {
                                // All five keys are required: getString and getInt throw
                                // JSONException when any key is missing, and then no message or
                                // dialog appears.
                                JSONObject o = new JSONObject(response.body());
                                int result_code = o.getInt("result_code");
                                String result_message = o.getString("result_message");
                                String result_VersionName = o.getString("result_VersionName");
                                String result_VersionCode = o.getString("result_VersionCode");
                                String result_Url = o.getString("result_Url");
                                // A result code of 1 only shows the server's message; any other
                                // code goes on to the version comparison.
                                if (result_code == 1) {
                                    Toast.makeText(context, result_message, Toast.LENGTH_SHORT).show();
                                } else {
                                    //判断版本
                                    int newVersionCode = 0;
                                    try {
                                        // The version code arrives as a string. For example,
                                        // installed 5 and "7" with a non-empty URL opens the
                                        // dialog, while "7a" throws and is swallowed by the catch.
                                        newVersionCode = Integer.valueOf(result_VersionCode);
                                        if(versionCode<newVersionCode && !TextUtils.isEmpty(result_Url)){
                                            showUpdataDialog(result_message, result_VersionName ,result_Url);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private AppDownloadManager mDownloadManager = null;
    /**
     * Confirming shows a horizontal progress dialog fed by the download manager's callbacks, then
     * starts the APK download; cancelling only closes the prompt.
     */
    protected void showUpdataDialog(String Message, String versionName,final String downUrl) {
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        final ProgressDialog pd = new ProgressDialog(this); //进度条对话框
         // 设置对话框显示进度样式为水平
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         // 设置对话框信息
        pd.setMessage("正在下载更新");

        builer.setTitle("发现新版本" + versionName);
        builer.setMessage("\n"+Message);
        builer.setCancelable(true);
        builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pd.show();

                mDownloadManager.setUpdateListener(new AppDownloadManager.OnUpdateListener() {
                    @Override public void update(int progress, int max) {
                        pd.setMax(max);
                        pd.setProgress(progress);
                        // The max != 0 check keeps an early callback of 0 of 0 from closing the
                        // dialog; it closes once, for example, 1024 of 1024 is reported.
                        if (progress == max && max != 0) {
                            pd.dismiss();
                        }
                    }
                });
                // mDownloadManager must be non-null here; updateAppVersion, the only caller path,
                // runs only after onCreate has created it.
                mDownloadManager.downloadApk(downUrl, "农房调查拍照", "软件更新");
            }
        });
        builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builer.create();
        dialog.show();
    }
    /**
     * Both rename callbacks open the folder where the renamed file landed, so the user sees the
     * result at once.
     */
    @Override
    public void afterRename (RenamePanel renamePanel, File file) {
        managePanel.gotoDir(file);
    }


    @Override public void afterVideoRename(RenameVideoPanel renameVideoPanel, File file){
        managePanel.gotoDir(file);
    }

    /**
     * A result code other than RESULT_OK leaves every branch silently, so cancelled captures and
     * picks change nothing.
     */
    protected void onActivityResult(int reqId, int resultCode, Intent data) {
        if (reqId == ReqCodeCamera) {
            if (resultCode == RESULT_OK) {
                RenamePanel panel = new RenamePanel(this);
                panel.deleteSourceFile = true;
                panel.addListener(this);
                panel.setPhoto(this.tempPhotoFile);
                overlap(panel);
            }
        }else if(reqId==ReqVideoCamera){
            if(resultCode==RESULT_OK){
                RenameVideoPanel panel=new RenameVideoPanel(this);
                panel.deleteSourceFile=true;
                panel.addListener(this);
                panel.setPhoto(this.tempVideoFile);
                overlap(panel);
            }
        } else if (reqId == ReqCodeImport) {
            if (resultCode == RESULT_OK) {
                // Reads the parcel folder currently open in the manage panel; when it yields both
                // parts, the imported photo goes straight into that folder.
                String[] vals = App.splitPhotoPath(this.managePanel.currentDir);
                String cityName = null, cerName = null;
                if (null != vals) {
                    if (vals.length > 0) cityName = vals[0];
                    if (vals.length > 1) cerName = vals[1];
                }
                // With either part missing, the photo goes to a new untitled file and a
                // RenamePanel is shown, preset with whatever part was found.
                boolean renameFlag = (null == cityName || null == cerName);
                File file = renameFlag ? App.newPhotoFile() : App.newPhotoFile(cityName, cerName);
                // Copies the picked content into the target file; on an IO error, the partial file
                // is deleted and the import ends with a toast.
                try (InputStream in = this.getContentResolver().openInputStream(data.getData())) {
                    Fn.pipe(in, file);
                } catch (IOException ex) {
                    toast("复制文件出错。");
                    file.delete();
                    return;
                }
                // When the folder was already known, a list refresh is all that is needed, and no
                // rename step is shown.
                if (renameFlag) {
                    RenamePanel panel = new RenamePanel(this);
                    panel.deleteSourceFile = true;
                    panel.addListener(this);
                    panel.setPhoto(file);
                    panel.setValue(cityName, cerName);
                    overlap(panel);
                } else {
                    this.managePanel.updateList();
                }
            }
        }else if(reqId==ReqCodeExcelImport){
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    String path ;
                    // A file Uri already carries a path; content Uris go to FileUtil, with a
                    // separate branch for API 19 and below.
                    if ("file".equalsIgnoreCase(uri.getScheme())){//使用第三方应用打开
                        path = uri.getPath();
                    }
                    else if (Build.VERSION.SDK_INT > 19) {//API 19以上
                        path = FileUtil.getPath(this, uri);
                    }
                    else {//API 19及以下
                        path =FileUtil.getRealPathFromURI(this,uri);
                    }
                    if (path != null) {
                        // Any path containing ".xls" passes this check, which also covers ".xlsx";
                        // the actual content is judged by read2DB below.
                        if(!path.contains(".xls") && !path.contains(".xlsx")){
                            Toast.makeText(this, "请选择正确的excel文件！", Toast.LENGTH_LONG).show();
                        }else{
                            // An empty result from read2DB is treated as a badly formatted sheet,
                            // so nothing is imported.
                            List<ImportExcel>importExcels=ExcelUtils.read2DB(new File(path),this);
                            if(importExcels.size()>0)
                            {
                                ImportExcelDate(importExcels);
                            }
                            else{
                                Toast.makeText(this, "导入的Excel格式不正确！！", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

            }
        }
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Back acts in three steps: first it closes an attached overlay, disposing it if it is
     * Disposable; next it lets the manage panel go up one folder; only at the top does it close
     * the screen.
     */
    public void onBackPressed() {
        if (null != this.overlapView && null != this.overlapView.getParent()) {
            if (this.overlapView instanceof Disposable) {
                ((Disposable) this.overlapView).dispose();
            }
            this.contentView.removeView(this.overlapView);
            this.overlapView = null;
        } else {
            if (this.managePanel.gotoUpDir()) return;
            super.onBackPressed();
        }
    }

    /**
     * Stores both temporary capture files, which may be null, under the same keys that onCreate
     * reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("tempPhotoFile", tempPhotoFile);
        outState.putSerializable("tempVideoFile", tempVideoFile);
    }

    /**
     * Preferences are saved before the superclass tears the activity down.
     */
    protected void onDestroy() {
        App.savePrefs();
        super.onDestroy();
    }

    //申请获取读写权限
    private void authorize()
    {
        // Only the write permission is checked, but both storage permissions are requested
        // together; the answer arrives under REQUEST_PERMISSION_CODE.
        if(Build.VERSION.SDK_INT >21) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
            }
        }
    }

    /**
     * Only the first grant result is checked. A storage grant reloads the list; a camera grant
     * resumes the capture that the click was waiting for, photo for 222 and video for 223.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    managePanel.updateList();
                } else {
                    Toast.makeText(this, "你把读写手机存储权限禁用了。请务必开启读写手机存储使用。", Toast.LENGTH_SHORT).show();
                }
                break;
            case 222:
            case 223:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (requestCode == 222) openCamra(); else openCamraVideo();
                }else{
                    Toast.makeText(this, "你把相机权限禁用了。请务必开启相机权限使用拍照功能。", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The limit on folders plus new rows rises with the share count: 0 or less allows up to 9, 1
     * allows up to 19, and anything higher allows up to 29. For example, num 19 passes with flag 2
     * but fails with flag 1.
     */
    private boolean GetCreatAuthority(int num,int flag){
        if(flag<=0){
            if(num<10)
                return  true;
            else
                return false;
        }else if(flag==1){
            if(num<20)
                return true;
            else
                return false;
        } else{
            if(num<30)
                return true;
            else
                return false;
        }
    }
}
