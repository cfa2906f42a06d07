/*
 * Shows the support and security menu, where each of three buttons opens another page through the
 * host activity. The targets are ChangePinFragment, ChangeDevice and AboutFragment, named by their
 * canonical class names. Each page is opened at this fragment's position with an empty argument
 * bundle.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SupportSecurity extends android.support.v4.app.Fragment {

    private tabActivity activity;
    private View rootView;
    /**
     * -2 means not yet read; onCreateView fills it once from the arguments, with -1 if no position
     * is given, and every button passes it to openPage.
     */
    private int position = -2;

    public SupportSecurity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();

        if (position == -2 && getArguments()!= null) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_support_security, container, false);

        Button b_change_pin = (Button) rootView.findViewById(R.id.BchangePin);
        Button b_change_device = (Button) rootView.findViewById(R.id.BchangeDev);
        Button b_about_us = (Button) rootView.findViewById(R.id.Babout);

        b_change_pin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each click builds a new, empty bundle, so the opened page gets no values from
                // this menu.
                Bundle args = new Bundle();
                activity.openPage(position, ChangePinFragment.class.getCanonicalName(), args);
            }
        });


        b_change_device.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle args = new Bundle();
                activity.openPage(position, ChangeDevice.class.getCanonicalName(), args);
            }
        });

        b_about_us.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle args = new Bundle();
                activity.openPage(position, AboutFragment.class.getCanonicalName(), args);
            }
        });
        return rootView;
    }

}
