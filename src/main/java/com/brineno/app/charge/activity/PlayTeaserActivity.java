/*
 * Plays the video whose address comes in the "teaser_url" extra, with a MediaController for
 * playback controls. onCreate reads the extra, finds the VideoView and hands the string to
 * playVideo, which parses it, attaches the controller and starts playback. Any exception is
 * printed and logged instead of propagating.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import app.dortaro.ErrorLogger;

public class PlayTeaserActivity extends Activity {


    private String teaserUrl;
    private VideoView main;
    private MediaController mediaController;


    public void playVideo(String path) {

        try {
            mediaController = new MediaController(this);

            Uri video = Uri.parse(path);
            mediaController.setAnchorView(main);
            main.setMediaController(mediaController);
            main.setVideoURI(video);
            main.start();
        } catch (Exception e) {

            System.out.println("Video Play Error :" + e.getMessage());
            ErrorLogger.logException("MOVIE", "exception", e, G.logEnabled);    }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_teaser);


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, teaserUrl stays null and playVideo receives null.
            teaserUrl = bundle.getString("teaser_url");
        }


        // Must be found before playVideo, which anchors the controller to this view.
        main = findViewById(R.id.videoView);


        playVideo(teaserUrl);
    }


}
