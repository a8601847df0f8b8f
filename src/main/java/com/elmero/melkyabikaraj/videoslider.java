/*
 * Plays a saved file's videos in sequence in one VideoView. onCreate reads the comma-separated
 * list from saved preferences, keeps only the non-empty entries that contain UserFiles, and starts
 * the first. Each completion advances index and plays the next one until the list runs out.
 */
package com.elmero.melkyabikaraj;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Plays the videos of the file on show (prefs file/data, its comma list "videos"), one after the
 * other, in the order the detail screen lists them (last to first).
 */
public class videoslider extends AppCompatActivity {
    ArrayList<String> videolist = new ArrayList<String>();
    int index = 0;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoslider);
        videoView = findViewById(R.id.videosliderview);
        try {
            String[] videos = new JSONObject(getSharedPreferences("file", MODE_PRIVATE).getString("data", "")).getString("videos").split(",");
            for (int i = videos.length - 1; i >= 0; i--) {
                // For "x/UserFiles/a.mp4,,x/UserFiles/b.mp4" the list becomes b then a, and the
                // empty middle entry is skipped.
                if (videos[i].length() > 0 && videos[i].contains("UserFiles")) {
                    videolist.add(videos[i]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                index++;
                play();
            }
        });
        play();
    }

    void play() {
        // Past the last video, or when none were kept, play does nothing, which ends the sequence.
        if (index < videolist.size()) {
            videoView.setVideoURI(Uri.parse(videolist.get(index)));
            videoView.start();
        }
    }
}
