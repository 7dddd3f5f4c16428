package com.ixraria.shapelink.ui.workout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.twiik.twiikapp.R;

/**
 * Shown over the workout intro: perform the workout in video mode (timed, one exercise at a time)
 * or in list mode (all exercises in a list, ticked off one by one).
 */
public class ChooseWorkoutTypeFragment extends Fragment {

    private View.OnClickListener mVideoMode;
    private View.OnClickListener mListMode;

    public static Fragment getInstance(View.OnClickListener videoMode, View.OnClickListener listMode) {
        ChooseWorkoutTypeFragment me = new ChooseWorkoutTypeFragment();
        me.mVideoMode = videoMode;
        me.mListMode = listMode;
        return me;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_workout_type_fragment, container, false);
        view.findViewById(R.id.choose_workout_type_video).setOnClickListener(mVideoMode);
        view.findViewById(R.id.choose_workout_type_list).setOnClickListener(mListMode);
        return view;
    }
}
