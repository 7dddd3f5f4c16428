/*
 * Onboarding card with a text field for a code. When the user moves on, the trimmed code is sent
 * to the server as a single preference with key "code"; an empty field sends nothing. Each
 * constructor stores itself in a static field, so getInstance returns the page the system created
 * or restored last.
 */
package com.ixraria.shapelink.ui.settings.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.account.UpdatePreferencesRequest;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;

import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

// An invite, coach or company code; saved as the user's preference "code" when the user moves on.
public class OnboardingCode extends OnboardingCardView {
    /**
     * The most recently constructed page; getInstance creates one only when none exists yet.
     */
    private static OnboardingCode sInstance;
    private EditText mCode;

    // A restored page (rotation, process recreation) is the one getInstance gives from then on
    public OnboardingCode() {
        sInstance = this;
    }

    public static OnboardingCardView getInstance() {
        if (sInstance == null)
            sInstance = new OnboardingCode();
        return sInstance;
    }

    @Override
    public View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_code, container, false);
        mCode = (EditText)view.findViewById(R.id.onboarding_code_edittext);
        return view;
    }

    @Override
    public void onNext() {
        // mCode is set only in getContentView, so onNext relies on the page's view having been
        // created first.
        String code = mCode.getText().toString().trim();
        if (code.isEmpty())
            return;
        // The request takes a list of key/value preference models; here the list holds just this
        // one entry.
        List<Model> list = new ArrayList<>(1);
        list.add(Model.of("key", "code", "value", code));
        ShapeLinkActivity activity = (ShapeLinkActivity)getActivity();
        activity.getShapeLinkManager().execute(new UpdatePreferencesRequest(new Model().put("preferences", list)),
                new ToastingModelListener(activity) {
            // Nothing else happens on success; the user stays on whatever page the setup moved to.
            @Override
            protected void onSuccess(Model result) {
            }
        });
    }
}
