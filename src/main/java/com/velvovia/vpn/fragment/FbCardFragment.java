/*
 * Shows a card whose taps go to one OnCardClickListener. setListener can be called at any time,
 * because the click handler reads the field when a tap happens and drops the tap while the field
 * is null.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import free.vpn.proxy.master.vpn.R;

public class FbCardFragment extends Fragment {

    private OnCardClickListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means layout parameters on the layout's root are not
        // resolved against the fragment's container.
        View root = inflater.inflate(R.layout.fragment_fb_card, null);
        root.setOnClickListener(clickListener);
        return root;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onCardClick();
            }
        }
    };

    public void setListener(OnCardClickListener listener) {
        this.listener = listener;
    }

    public interface OnCardClickListener {
        void onCardClick();
    }
}
