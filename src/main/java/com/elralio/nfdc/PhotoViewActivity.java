/*
 * Shows a full-screen viewer for the photos in the directory of the file named by the PhotoPath
 * extra. onCreate builds photoFiles from that directory, and photoIndex (-1 for none) tracks the
 * photo shown by setIndex. Taps on the left or right part of the screen step through the list with
 * wrap-around. Edit opens a UCrop crop that writes to a new file; on success the result replaces
 * the original. The pending edit files are saved in onSaveInstanceState and restored in onCreate
 * so a recreated screen can still finish the edit.
 */
package com.elralio.nfdc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.nfdc.view.LinearPane;
import com.elralio.nfdc.view.RelativePane;
import com.elralio.nfdc.view.TextButton;
import com.elralio.nfdc.view.UI;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra key holding the path of the photo to open first.
     */
    public static final String PhotoPath = "PhotoPath";

    private RelativePane contentView;
    private ImageView imageView;
    private TextView titleLabel;
    private TextButton editButton;
    private TextButton shareButton;

    private List<File> photoFiles = new ArrayList<>();
    private int photoIndex = -1;
    /**
     * Both edit fields are set in onClick and consumed in onActivityResult.
     */
    private File editSourceFile;
    private File editOutFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.hideActionBar(this);
        if (savedInstanceState != null) {   // an edit under way when the system recreated this screen
            editSourceFile = (File) savedInstanceState.getSerializable("editSourceFile");
            editOutFile = (File) savedInstanceState.getSerializable("editOutFile");
        }
        File photoFile = new File(getIntent().getStringExtra(PhotoPath));
        final String currentPath = photoFile.getAbsolutePath();
        final File photoDir = photoFile.getParentFile();
        File[] photos = photoDir.listFiles();
        if (photos != null) {
            // The passed file is kept even when it is not a .jpg; every other entry must be a
            // regular .jpg file. The list follows listFiles order.
            for (File p : photos) {
                if (p != null) {
                    String path = p.getAbsolutePath();
                    if (path.equals(currentPath)) {
                        // The index is taken before the add, so it equals the file's position in
                        // the list.
                        photoIndex = photoFiles.size();
                        photoFiles.add(p);
                    } else {
                        if (p.isFile() && path.endsWith(".jpg")) {
                            photoFiles.add(p);
                        }
                    }
                }
            }
        }
        // If the passed file was not found in the listing, viewing starts at the first photo.
        if (photoIndex < 0 && !photoFiles.isEmpty()) {
            photoIndex = 0;
        }

        contentView = new RelativePane(this);
        contentView.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        contentView.fill(imageView);

        titleLabel = UI.label(this, null, Color.WHITE);
        UI.padding(titleLabel);
        UI.background(titleLabel, UI.OverlapColor, Color.TRANSPARENT);
        contentView.addTopCenter(titleLabel, UI.Padding);

        LinearPane buttons = new LinearPane(this);
        UI.background(buttons, UI.OverlapColor, Color.TRANSPARENT);

        editButton = new TextButton(this, "编辑", this);
        editButton.styleLink(Color.WHITE);
        buttons.fill(editButton, 1);
        shareButton = new TextButton(this, "分享", this);
        shareButton.styleLink(Color.WHITE);
        buttons.fill(shareButton, 1);

        contentView.addBottomRight(buttons, UI.dp(150), UI.RowHeight, UI.Padding, UI.Padding);

        setContentView(contentView);

        setIndex(photoIndex);
    }

    /**
     * On an empty list this shows "none [0/0]"; on a non-empty list an out-of-range index is
     * ignored and the current photo stays. Index 2 of 5 files shows "name [3/5]".
     */
    public void setIndex(int index) {
        if (photoFiles.isEmpty()) {
            imageView.setImageBitmap(null);
            titleLabel.setText("none [0/0]");
            photoIndex = -1;
        } else if (index >= 0 && index < photoFiles.size()) {
            String label;
            // Clearing the view first drops its reference to the previous bitmap before the next
            // file is decoded.
            imageView.setImageBitmap(null);
            File ph = photoFiles.get(index);
            if (ph == null) {
                label = "none";
                imageView.setImageBitmap(null);
            } else {
                label = ph.getName();
                Bitmap photo = BitmapFactory.decodeFile(ph.getAbsolutePath());
                imageView.setImageBitmap(photo);
            }
            titleLabel.setText(String.format("%s [%d/%d]", label, index + 1, photoFiles.size()));
            photoIndex = index;
        }
    }

    /**
     * Wraps at both ends: index 0 with delta -1 goes to the last photo, and the last photo with +1
     * goes to 0. On an empty list setIndex shows the empty state.
     */
    public void move(int delta, boolean wrap) {
        int index = photoIndex + delta;
        if (index < 0) {
            setIndex(photoFiles.size() - 1);
        } else if (index >= photoFiles.size()) {
            setIndex(0);
        } else {
            setIndex(index);
        }
    }

    @Override
    public void onClick(View sender) {
        if (sender == shareButton) {
            if (photoIndex >= 0) {
                Fn.shareImage(this, "分享文件", photoFiles.get(photoIndex));
            }
        } else if (sender == editButton) {
            if (photoIndex >= 0) {
                editSourceFile = photoFiles.get(photoIndex);
                // Cropping only starts for a regular file. The output goes to a fresh file from
                // App.newPhotoFile, so the source is untouched until the crop succeeds.
                if (editSourceFile != null && editSourceFile.isFile()) {
                    editOutFile = App.newPhotoFile();
                    UCrop.of(Uri.fromFile(editSourceFile), Uri.fromFile(editOutFile))
                            .start(this);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onActivityResult still knows both files if this screen is recreated while UCrop
        // is open.
        outState.putSerializable("editSourceFile", editSourceFile);
        outState.putSerializable("editOutFile", editOutFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // Deleting the source and renaming the crop output to its path keeps the edited photo
            // at the same place in photoFiles. If no output file exists, nothing changes and both
            // fields stay set.
            if (editOutFile.isFile()) {
                editSourceFile.delete();
                editOutFile.renameTo(editSourceFile);
                setIndex(photoIndex);
                editSourceFile = null;
                editOutFile = null;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tapping the left or right part of the screen pages through the photos
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float w = contentView.getWidth();
            // The left 40% of the width goes back and the right 40% goes forward; the middle 20%
            // does nothing. The event is consumed in every case.
            if (x < 0.4 * w) {
                move(-1, true);
                return true;
            } else if (x > 0.6 * w) {
                move(1, true);
                return true;
            }
        }
        return true;
    }
}
