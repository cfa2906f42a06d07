/*
 * Shows a static about page by inflating its layout in onCreateView, after storing the host
 * activity and reading this page's position from the fragment arguments.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutFragment extends android.support.v4.app.Fragment {

    private tabActivity activity;
    private View rootView;
    /**
     * -2 marks the position as not yet read; onCreateView replaces it once from the arguments,
     * with -1 when they hold no position.
     */
    private int position = -2;

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();

        if (position == -2 && getArguments()!= null) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_about, container, false);

        return rootView;
    }

}
