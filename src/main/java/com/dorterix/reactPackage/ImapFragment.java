/*
 * Fragment whose view is the imap_layout resource, inflated without attaching it to the container
 * so the fragment manager can add it itself.
 */
package com.dorterix.reactPackage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorterix.R;

public class ImapFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.imap_layout, container, false);
    }
}
