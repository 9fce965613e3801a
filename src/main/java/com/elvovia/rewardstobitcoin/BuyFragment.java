/*
 * A fragment whose view is a single EditText built in code with placeholder text; it inflates no
 * layout.
 */
package com.elvovia.rewardstobitcoin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class BuyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        EditText edittext= new EditText(getActivity());
        edittext.setText("Hello BuyFragment!");
        return edittext;
    }

}
