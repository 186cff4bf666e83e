/*
 * Featured template list page. The factory stores the page name and tab index in arguments. The
 * view model is obtained through VmProviders with the activity. Page show and hide are forwarded
 * so the view model can restore or clear the selected item.
 */
package com.gallavik.pin.module.home.templatelist;

import android.os.Bundle;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

/**
 * 描述:
 * 精选Fragment
 */
public class RecommendTemplateListFragment extends TemplateListFragment {

    /**
     * Returned as the base type. The bundle keys are fixed strings read by code outside this
     * class.
     */
    public static TemplateListFragment newInstance(int index, String entrance) {
        RecommendTemplateListFragment fragment = new RecommendTemplateListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("arg_page_name", entrance);
        bundle.putInt("arg_emotion_id", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected TemplateListViewModel createViewModel() {
        return VmProviders.of(getActivity()).get(RecommendTemplateListViewModel.class);
    }

    @Override
    protected void initListData() {
        ((RecommendTemplateListViewModel) vm()).initListData();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        vm().onPageShow();
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        vm().onPageHide();
    }
}
