// Stand-in for the YouTube Android Player API's YouTubePlayer. Nothing is shown or heard: the
// player keeps the loaded video and whether it plays, and tells its PlaybackEventListener when it
// starts or pauses. As in the real player, a released player refuses to load, play or pause.
package com.google.android.youtube.player;

public class YouTubePlayer {

    private PlaybackEventListener mListener;
    private String mVideoId;
    private boolean mPlaying;
    private boolean mReleased;

    YouTubePlayer() {
    }

    public void setManageAudioFocus(boolean manageAudioFocus) {
    }

    public void setPlayerStyle(PlayerStyle style) {
    }

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        mListener = listener;
    }

    // Loads the video and plays it.
    public void loadVideo(String videoId) {
        checkNotReleased();
        mVideoId = videoId;
        play();
    }

    public void play() {
        checkNotReleased();
        mPlaying = true;
        if (mListener != null) {
            mListener.onPlaying();
        }
    }

    public void pause() {
        checkNotReleased();
        mPlaying = false;
        if (mListener != null) {
            mListener.onPaused();
        }
    }

    public void release() {
        mReleased = true;
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public String getVideoId() {
        return mVideoId;
    }

    private void checkNotReleased() {
        if (mReleased) {
            throw new IllegalStateException("This YouTubePlayer has been released");
        }
    }

    public enum PlayerStyle {
        CHROMELESS
    }

    public interface Provider {

        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface PlaybackEventListener {

        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }
}
