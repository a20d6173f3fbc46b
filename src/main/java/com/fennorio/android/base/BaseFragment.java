package com.fennorio.android.base;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: keeps the Context the fragment is attached to.
 */
public class BaseFragment extends Fragment {

    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
