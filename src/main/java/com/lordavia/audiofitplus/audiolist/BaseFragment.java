package com.lordavia.audiofitplus.audiolist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.lordavia.audiofitplus.R;

import app.chipu.vehicletaplay.tab.TabAttributes;
import app.chipu.vehicletaplay.tab.TabView;
import app.chipu.vehicletaplay.tab.TextIconTabView;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a text and icon tab from a string resource id plus selected and normal icon ids. It
     * must be called while attached, because getActivity() is used for resources.
     */
    public TabView buildTab(int titleRes, int selectedIcon, int normalIcon) {
        return new TextIconTabView(getContext())
                .setTitle(new TabAttributes.Title.Builder()
                        .setContent(getActivity().getResources().getString(titleRes))
                        .setTextColor(
                                getActivity().getResources().getColor(R.color.select_tab_text),
                                getActivity().getResources().getColor(R.color.unselect_tab_text)
                        ).setTextSize(16).build())
                .setIcon(new TabAttributes.Icon.Builder().setIconResources(selectedIcon, normalIcon).setIconMargin(40).build())
                .setTabBackground(R.drawable.vertical_tab_select);
    }
}
