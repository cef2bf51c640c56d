/*
 * Fragment whose layout and setup come from a delegate: onCreateView inflates the delegate's
 * layout id and hands the view back for wiring. The delegate must be set before the view is
 * created; without one the base Fragment behaviour applies.
 */
package com.torratec.pogo.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CustomFragment extends Fragment {
    CustomFragment.CustomFragmentDelegate delegate;

    public void setDelegate(CustomFragment.CustomFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.delegate == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View view = inflater.inflate(delegate.getLayoutId(), container, false);
        if (this.delegate != null) {
            delegate.onViewCreated(view);
        }
        return view;
    }

    public interface CustomFragmentDelegate {
        int getLayoutId();
        void onViewCreated(View view);
    }
}
