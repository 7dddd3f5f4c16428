// Stand-in for the YouTube Android Player API's YouTubePlayerView, which needs the YouTube app.
// A plain FrameLayout: initialize answers, posted on the main looper, with a new YouTubePlayer.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Ignores developerKey, which the real player checks.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, new YouTubePlayer(), false));
    }
}
