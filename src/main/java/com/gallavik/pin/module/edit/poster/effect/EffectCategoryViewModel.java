/*
 * Supplies the fixed list of effects shown by EffectCategoryFragment and refreshes its rows when
 * the edit id changes. loadData builds three Effect entries under DATA_LIST: foggy first, then
 * shanxin and paopao, which carry ImageCoverEffectConfig. The view model is registered on the
 * default EventBus between onCreate and onDestroy. Each TextHolder event then re-pushes every
 * stored item as an EditIdUpdate.
 */
package com.gallavik.pin.module.edit.poster.effect;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.EditIdUpdate;
import com.gallavik.pin.module.edit.poster.TextHolder;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EffectCategoryViewModel extends BaseViewModel {

    static final String DATA_LIST = "data_list";

    public EffectCategoryViewModel(Application app) {
        super(app);
    }

    void loadData() {
        List<Effect> data = new ArrayList<>();
        data.add(new Effect(Effect.ID_FOGGY, "\u54c8\u6c14\u6d82\u9e26", R.drawable.effect_foggy));

        // Each image-cover effect gets one filter at intensity 1, plus the md5 and suffix of its
        // cover image. EffectResourceCache compares these md5 values with the unpacked files. The
        // final true turns on lighten mode.
        Effect shanxin = new Effect(Effect.ID_SHANXIN, "\u95ea\u5fc3", R.drawable.effect_shanxin);
        List<PhotoFilter> shanxinFilters = new ArrayList<>();
        PhotoFilter shanxinImgFilter1 = new PhotoFilter();
        shanxinImgFilter1.md5 = "269c4c2d46779fe8c461aded6fd357c7";
        shanxinImgFilter1.intensity = 1;
        shanxinFilters.add(shanxinImgFilter1);
        shanxin.effectConfig = new ImageCoverEffectConfig(shanxinFilters, "4e0c6e112f05de1f5b0c3b36a5889050", "png", true);
        data.add(shanxin);

        Effect whisper = new Effect(Effect.ID_PAOPAO, "\u6ce1\u6ce1", R.drawable.effect_paopao);
        List<PhotoFilter> whisperFilters = new ArrayList<>();
        PhotoFilter paopaoImgFilter1 = new PhotoFilter();
        paopaoImgFilter1.md5 = "560a2740f1a8512142ffb436015562b0";
        paopaoImgFilter1.intensity = 1;
        whisperFilters.add(paopaoImgFilter1);
        whisper.effectConfig = new ImageCoverEffectConfig(whisperFilters, "9f799380c6531dcb9b9c080e2bb09d53", "png", true);
        data.add(whisper);

        setValue(DATA_LIST, data);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditIdUpdate(TextHolder holder) {
        // Relies on loadData having run first, because the loop reads the size of DATA_LIST.
        List<Effect> data = getValue(DATA_LIST);
        for (int i = 0; i < data.size(); i++) {
            // Sends one update per position, so the three loaded entries give updates for indexes
            // 0, 1 and 2.
            setBindingValue(DATA_LIST, EditIdUpdate.createEditIdUpdate(i, data.get(i)));
        }
    }

}
