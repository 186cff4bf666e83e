/*
 * Shows the effect thumbnails as a horizontal list and opens the matching effect editor when one
 * is tapped. The view model fills DATA_LIST. doBinding ties that key to the RecyclerView, with
 * EffectItemBinding for each row and a click handler. The handler reports a stat and starts the
 * editor through PosterEditActivity, using the poster and draft id from PosterEditViewModel. The
 * isHandlingClick flag blocks further taps until onResume clears it, so a fast double tap opens
 * only one editor.
 */
package com.gallavik.pin.module.edit.poster.effect;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.guide.GuideManager;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditActivity;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.utils.PosterStatManager;

import java.util.Collections;

@PageName("effect_page")
public class EffectCategoryFragment extends WeltezoBaseFragment<EffectCategoryViewModel> {

    private RecyclerView mRecyclerView;
    private ImageView mIvQa;
    /**
     * Set when an effect editor is being opened, and cleared in onResume when this screen shows
     * again.
     */
    private boolean isHandlingClick;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        doBinding();
    }

    private void initView(View rootView) {
        mRecyclerView = rootView.findViewById(R.id.rv_effect_category);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // Adds 15 dp of spacing to the right of each item.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(0, SpaceItemDecoration.SIDE_RIGHT,
                (side, position, index) -> DensityUtil.dpToPx(15.0F));
        mRecyclerView.addItemDecoration(spaceItemDecoration);
        mIvQa = rootView.findViewById(R.id.qa);
        // The question-mark view opens the effect guide. The host activity must be a
        // WeltezoBaseActivity for this cast to succeed.
        ViewUtils.setThrottledClickListener(mIvQa, v -> GuideManager.getInstance().showFirstClickEffectGuide((WeltezoBaseActivity) getActivity()));
        // Registers the list with the base fragment's exposure tracking.
        addExposureViewContainer(mRecyclerView);
    }

    private void doBinding() {
        // Looked up with the activity rather than this fragment; it supplies the poster, draft id
        // and draft info that the click handler needs.
        PosterEditViewModel posterEditViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setClickHandler("", (ListItemViewEventHandler<Effect>) (event, position, data, extra, view) -> {
                    // Built before the switch so each reporting branch uses the current draft and
                    // poster. Only effectId differs between branches.
                    PosterStatManager.PosterStat posterStat = PosterStatManager.createStat(posterEditViewModel.getPosterDraftInfo(), posterEditViewModel.getPoster());
                    // Foggy has its own editor, and the other known ids share the image-cover
                    // editor. Unknown ids do nothing. Each effectId string matches its constant,
                    // so ID_PAOPAO (3) reports "3".
                    switch (data.id) {
                        case Effect.ID_FOGGY:
                            // The foggy branch repeats the guard inline because it does not go
                            // through openImageCoverEffectActivity.
                            if (isHandlingClick) {
                                return;
                            }
                            isHandlingClick = true;
                            posterStat.effectId = "1";
                            StatUtil.event("edit_page", "effectitem_click").addParams(PosterStatManager.toParamMap(posterStat)).report();
                            PosterEditActivity.openFoggyActivity(getActivity(), posterEditViewModel.getPoster(), posterEditViewModel.getDraftId());
                            posterEditViewModel.onOpenEffectPage();
                            break;
                        case Effect.ID_LUOYING:
                            posterStat.effectId = "2";
                            openImageCoverEffectActivity(data, posterEditViewModel, posterStat);
                            break;
                        case Effect.ID_PAOPAO:
                            posterStat.effectId = "3";
                            openImageCoverEffectActivity(data, posterEditViewModel, posterStat);
                            break;
                        case Effect.ID_SHANXIN:
                            posterStat.effectId = "4";
                            openImageCoverEffectActivity(data, posterEditViewModel, posterStat);
                            break;
                        case Effect.ID_CAIXIN:
                            posterStat.effectId = "5";
                            openImageCoverEffectActivity(data, posterEditViewModel, posterStat);
                            break;
                        case Effect.ID_XINGYAO:
                            posterStat.effectId = "6";
                            openImageCoverEffectActivity(data, posterEditViewModel, posterStat);
                            break;
                        default:
                            break;
                    }
                })
                .addItemBinder(new EffectItemBinding(posterEditViewModel))
                .build();
        // Binds with an empty list as the starting value; the rows appear once loadData sets
        // DATA_LIST.
        vm().bind(EffectCategoryViewModel.DATA_LIST, Collections.emptyList(), binding);
    }

    private void openImageCoverEffectActivity(Effect data, PosterEditViewModel posterEditViewModel, PosterStatManager.PosterStat posterStat) {
        // The first tap sets the flag. A second tap before onResume returns here without reporting
        // or opening anything.
        if (isHandlingClick) {
            return;
        }
        isHandlingClick = true;
        StatUtil.event("edit_page", "effectitem_click").addParams(PosterStatManager.toParamMap(posterStat)).report();
        PosterEditActivity.openImageCoverEffectActivity(getActivity(), posterEditViewModel.getPoster(), data, posterEditViewModel.getDraftId());
        posterEditViewModel.onOpenEffectPage();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_effect_category;
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        vm().loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the opened editor resumes this fragment and re-enables taps.
        isHandlingClick = false;
    }

}
