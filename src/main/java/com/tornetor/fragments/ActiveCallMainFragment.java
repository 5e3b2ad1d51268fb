/*
 * Plain active-call screen that uses only the shared base-class behavior.
 */
package com.tornetor.fragments;

import com.tornetor.R;

public class ActiveCallMainFragment extends BaseActiveCallFragment {
    @Override
    public int getLayout() {
        return R.layout.fragment_active_call_main;
    }
}
