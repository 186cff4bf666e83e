/*
 * Runs the text-editing panel: a row of menu icons above a container in which a FragmentController
 * swaps the font, color and align child fragments by tag. Setup happens in onActivityCreated,
 * after onViewCreated has found the views. It fetches the activity's PosterEditViewModel, builds
 * the controller with the font tab showing, binds the view-model event and then the click
 * listeners. mSelectTag records the last menu tab shown, so that hiding a TextInputFragment can
 * bring that tab back. An input dialog opens from either the input icon or the
 * "vm_event_open_text_input" event.
 */
package com.gallavik.pin.module.text;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.fragment.app.Fragment;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.view.FragmentController;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.text.colors.TextColorFragment;
import com.gallavik.pin.module.text.fonts.TextFontFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

public class TextPanelFragment extends WeltezoBaseFragment {

    /**
     * Argument key under which newInstance stores the text passed to it.
     */
    private static final String KEY_TEXT = "key_text";

    private PosterEditViewModel mViewModel;
    private FragmentController mFragmentController;
    private View mMenuContainer;
    private FrameLayout mFragmentContainer;

    /**
     * Starts as the font tag to match the first tab that initFragmentController shows, and is then
     * updated by onFragmentShow.
     */
    private String mSelectTag = FragmentTag.FONT;

    public static TextPanelFragment newInstance(String text) {
        TextPanelFragment fragment = new TextPanelFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        AppLogger.debug(childFragment + "");

        // Input children get a callback that hides them through mFragmentController, so the hide
        // reaches the controller and its listener below.
        if (childFragment instanceof TextInputFragment) {
            TextInputFragment inputFragment = (TextInputFragment) childFragment;
            inputFragment.setIHideFragment(fragment -> {
                mFragmentController.hideFragment(fragment);
            });
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_panel;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMenuContainer = view.findViewById(R.id.text_menu_container);
        mFragmentContainer = view.findViewById(R.id.action_container);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to the activity, so this panel shares its instance with other
        // fragments that ask the activity for the same class.
        mViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        // The controller must exist before initListener runs, because every menu click calls
        // showFragment on it.
        initFragmentController();
        doBinding();
        initListener();
    }

    private void initListener() {
        getViewDelegate().setOnClickListener(R.id.iv_input, v -> {
            TextInputDialogFragment.newInstance().showFragment(getChildFragmentManager());
        });

        getViewDelegate().setOnClickListener(R.id.iv_font, v -> {
            mFragmentController.showFragment(FragmentTag.FONT);
        });

        getViewDelegate().setOnClickListener(R.id.iv_align, v -> {
            mFragmentController.showFragment(FragmentTag.ALIGN);
        });

        getViewDelegate().setOnClickListener(R.id.iv_color, v -> {
            mFragmentController.showFragment(FragmentTag.COLOR);
        });
    }

    private void initFragmentController() {
        // Children live in the child fragment manager, inside the action_container view found in
        // onViewCreated.
        mFragmentController = new FragmentController(R.id.action_container, getChildFragmentManager());

        mFragmentController.addFragment(FragmentTag.FONT, TextFontFragment.class);
        mFragmentController.addFragment(FragmentTag.COLOR, TextColorFragment.class);
        mFragmentController.addFragment(FragmentTag.ALIGN, TextAlignFragment.class);

        mFragmentController.showFragment(FragmentTag.FONT);

        mFragmentController.setOnFragmentChangeListener(new FragmentController.OnFragmentChangeListener() {
            @Override
            public void onFragmentShow(Fragment fragment) {
                // The input fragment is excluded so that mSelectTag keeps the last menu tab. Only
                // WeltezoBaseFragment children update it.
                if (!(fragment instanceof TextInputFragment) && fragment instanceof WeltezoBaseFragment) {
                    mSelectTag = fragment.getTag();
                }

                AppLogger.debug("fragment = " + fragment + ",mSelectTag = " + mSelectTag);
            }

            @Override
            public void onFragmentHide(Fragment fragment) {
                // Only an input child's hide brings back the menu and re-shows the last tab;
                // hiding any other child just logs.
                if (fragment instanceof TextInputFragment) {
                    mMenuContainer.setVisibility(View.VISIBLE);
                    //调出菜单 如果上次选择的Fragment 不为空,则调回上次Fragment
                    if (!TextUtils.isEmpty(mSelectTag)) {
                        mFragmentController.showFragment(mSelectTag);
                    }
                }

                AppLogger.debug("fragment = " + fragment + ",mSelectTag = " + mSelectTag);
            }
        });
    }

    protected void doBinding() {
        mViewModel.bindVmEventHandler("vm_event_open_text_input", createOpenTextInputHandler(this));
    }

    /**
     * The fragment is held through a WeakReference, so the handler kept by the view model does not
     * keep it strongly reachable. Events that arrive once it has been collected or detached are
     * dropped.
     */
    private static VmEventHandler<String> createOpenTextInputHandler(TextPanelFragment fragment) {
        final WeakReference<TextPanelFragment> ref = new WeakReference<>(fragment);
        return new VmEventHandler<String>() {
            @Override
            public void onEvent(String value) {
                AppLogger.debug("value " + value);
                TextPanelFragment host = ref.get();
                if (host == null || !host.isAdded()) {
                    return;
                }
                TextInputDialogFragment.newInstance().showFragment(host.getChildFragmentManager());
            }
        };
    }

    /**
     * INPUT is in the allowed set, though initFragmentController registers only font, color and
     * align with the controller.
     */
    @StringDef({
            FragmentTag.FONT,
            FragmentTag.COLOR,
            FragmentTag.ALIGN,
            FragmentTag.INPUT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface FragmentTag {
        String FONT = "font";
        String COLOR = "color";
        String ALIGN = "align";
        String INPUT = "input";
    }
}
