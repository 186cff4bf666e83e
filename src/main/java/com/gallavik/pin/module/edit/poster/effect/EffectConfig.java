package com.gallavik.pin.module.edit.poster.effect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the per-effect resource configs carried by an Effect (see ImageCoverEffectConfig).
 * Parcelled with the effect, so subclasses write their own fields after calling super.
 */
public abstract class EffectConfig implements Parcelable {

    public EffectConfig() {
    }

    protected EffectConfig(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
