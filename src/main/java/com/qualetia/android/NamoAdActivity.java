/*
 * Builds its whole screen in code as one video view with playback controls, and starts playing on
 * creation.
 */
package com.qualetia.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of a clicked VIDEO ad, from the URL in the extra "videoUrl".
 */
public class NamoAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUrl")));
        // Playback can be requested before the video is prepared; VideoView begins playing once
        // preparation finishes.
        videoView.start();
    }
}
