// Stand-in for the YouTube Android Player API's YouTubeBaseActivity, the activity that hosts
// YouTubePlayerViews. The stand-in players need no help from their activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
