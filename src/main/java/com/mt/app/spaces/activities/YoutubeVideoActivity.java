package com.mt.app.spaces.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.mt.app.spaces.Extras;
import com.mt.app.spaces.Files.ExternalVideoModel;
import com.mt.app.spaces.R;

/**
 * Hands the YouTube video of the "external_video" extra to the YouTube app or the browser, then
 * closes.
 */
public class YoutubeVideoActivity extends AppActivity {
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setNeedSideMenu(false);
        super.onCreate(savedInstanceState);
        ExternalVideoModel video = getIntent().getParcelableExtra(Extras.EXTRA_EXTERNAL_VIDEO);
        if (video != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WATCH_URL + video.getVideoId())));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.youtube_no_app, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
