/*
 * Base for expandable workout cards: it builds the checkbox animations, manages one YouTube player
 * and formats countdown times. A checkbox tap runs the check-out animation, which shrinks the
 * icon, swaps in the checked image and starts check-in. When check-in ends, the subclass onDone
 * runs, followed by the listener's onDone. Subclasses call setupCheckbox with their own drawables
 * and pair initYoutube with releasePlayer around showing and hiding the video.
 * beginDelayedTransition casts the grandparent to a ViewGroup, so the card must sit two levels
 * inside one.
 */
package com.ixraria.shapelink.ui.workout;

import android.content.Context;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import me.twiik.twiikapp.R;

public abstract class ExpandedView extends LinearLayout {

    /**
     * The listener is optional, and it is null-checked before it is notified.
     */
    private ExpandedViewListener mListener;
    private Animation mCheckIn;

    private Animation mCheckOut;

    /**
     * Holds the initialized player. It is null before initialization and after release, and
     * onStopped relies on that to decide whether to replay.
     */
    private YouTubePlayer mYouTubePlayer;


    public ExpandedView(final Context context) {
        super(context);
        setup();
    }

    public ExpandedView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ExpandedView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Called from every constructor, so both animations exist before any checkbox can be tapped.
     */
    private void setup() {
        // Grows the icon from nothing to full size around its centre, with a pivot of 0.5 relative
        // to itself on each axis.
        mCheckIn = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mCheckIn.setDuration(150);
        mCheckIn.setInterpolator(new OvershootInterpolator());

        mCheckOut = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mCheckOut.setDuration(250);

        // Attached once here, this listener is the single place where completion is signalled,
        // after the checked image has popped in.
        mCheckIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                onDone();
                if (mListener != null) mListener.onDone();
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
    }

    protected void initYoutube(final YouTubePlayerView videoView, final String videoId) {
        videoView.initialize(getContext().getString(R.string.youtube_developer_key),
                new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(final YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, final boolean wasRestored) {
                        mYouTubePlayer = youTubePlayer;
                        // The player is told not to manage audio focus.
                        mYouTubePlayer.setManageAudioFocus(false);
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                            @Override
                            public void onPlaying() {

                            }

                            @Override
                            public void onPaused() {

                            }

                            // Restart playback whenever the video stops, as long as the player is still held
                            @Override
                            public void onStopped() {
                                if (mYouTubePlayer != null) {
                                    mYouTubePlayer.play();
                                }
                            }

                            @Override
                            public void onBuffering(final boolean b) {

                            }

                            @Override
                            public void onSeekTo(final int i) {

                            }
                        });
                        // A null id still initializes the player, but no video is loaded.
                        if (videoId != null) {
                            youTubePlayer.loadVideo(videoId);
                        }
                    }

                    @Override
                    public void onInitializationFailure(final YouTubePlayer.Provider provider, final YouTubeInitializationResult youTubeInitializationResult) {

                    }
                });
    }

    /**
     * The field is cleared before release, so an onStopped callback fired during release finds
     * null and does not call play on the released player.
     */
    protected void releasePlayer() {
        if (mYouTubePlayer != null) {
            YouTubePlayer copy = mYouTubePlayer;
            mYouTubePlayer = null;
            copy.release();
        }
    }

    abstract void setUnperformed();

    abstract void onDone();

    protected void beginDelayedTransition() {
        TransitionManager.beginDelayedTransition((ViewGroup) getParent().getParent());
    }

    protected void setupCheckbox(final int uncheckedResourceId, final int checkedResourceId, boolean performed) {
        final ImageView checkbox = (ImageView) findViewById(R.id.expanded_view_checkbox);
        if (performed) {
            checkbox.setImageResource(checkedResourceId);
        } else {
            checkbox.setImageResource(uncheckedResourceId);
            checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The check-out listener is set on each tap, replacing the previous one and
                    // capturing this tapped view and its checked drawable.
                    mCheckOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            ((ImageView) v).setImageResource(checkedResourceId);
                            // Starting check-in here means its listener from setup fires only
                            // after the image has already switched to checked.
                            v.startAnimation(mCheckIn);
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {

                        }
                    });
                    v.startAnimation(mCheckOut);
                }
            });
        }
    }

    public void setListener(final ExpandedViewListener pListener) {
        mListener = pListener;
    }

    /**
     * Truncates to whole seconds and pads to two digits. For example, 125000 ms is 125 s, which
     * gives "02:05", and zero or negative input gives "00:00". Minutes are not capped, so 6000000
     * ms gives "100:00".
     */
    protected static String getTimestringFromMillis(final long millis) {
        if (millis <= 0) {
            return "00:00";
        } else {
            final int seconds = (int) (millis / 1000);
            final int minutes = seconds / 60;
            final int secondSegment = seconds % 60;
            String timeString = "";
            if (minutes < 10) {
                timeString = "0" + minutes;
            } else {
                timeString = "" + minutes;
            }
            if (secondSegment < 10) {
                timeString += ":0" + secondSegment;
            } else {
                timeString += ":" + secondSegment;
            }
            return timeString;

        }
    }

    /**
     * Lets the owner learn when a card's checkbox animation has completed.
     */
    interface ExpandedViewListener {
        void onDone();
    }

}
