package cn.uc.android.lib.valuebinding.binding;

import android.widget.CompoundButton;

/**
 * Two-way checked-state binding of a CompoundButton.
 */
public final class CompoundButtonBindings {

    private CompoundButtonBindings() {
    }

    /**
     * A Boolean value checks the button (null unchecks it); the bound value reads back isChecked.
     */
    public static ValueBinding<CompoundButton, Boolean> checked(CompoundButton button) {
        return new ValueBinding<CompoundButton, Boolean>(button, null,
                view -> view != null && view.isChecked(),
                (view, checked) -> {
                    if (view != null) {
                        view.setChecked(Boolean.TRUE.equals(checked));
                    }
                });
    }
}
