package com.elralio.nfdc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;

import com.elralio.nfdc.base.CustomVideoView;
import com.elralio.nfdc.view.UI;

/**
 * 播放列表中点开的视频，路径在 "VideoPath" 中。
 */
public class VideoViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.hideActionBar(this);
        setContentView(R.layout.activity_video_view);
        CustomVideoView videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("VideoPath"));
        videoView.start();
    }
}
