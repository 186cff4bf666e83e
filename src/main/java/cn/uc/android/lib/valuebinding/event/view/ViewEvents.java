package cn.uc.android.lib.valuebinding.event.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

/**
 * The usual view events. Click and checked-change replace the view's listener of that kind; a
 * text watcher is added.
 */
public final class ViewEvents {

    private ViewEvents() {
    }

    /**
     * Click; reports no data and the clicked view.
     */
    public static final ViewEventWrapper CLICK = (event, view, handler) ->
            ((View) view).setOnClickListener(v -> handler.onViewEvent(event, null, v));

    /**
     * Text change of a TextView/EditText; reports the new text and the view.
     */
    public static final ViewEventWrapper TEXT_CHANGED = (event, view, handler) ->
            ((TextView) view).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    handler.onViewEvent(event, s, view);
                }
            });

    /**
     * Checked-state change of a CompoundButton, also when set from code (the view's isPressed()
     * tells a tap apart).
     *
     * @param withState true reports the new checked state as the event data, false reports null
     */
    public static ViewEventWrapper checkedChange(boolean withState) {
        return (event, view, handler) -> ((CompoundButton) view).setOnCheckedChangeListener(
                (button, isChecked) -> handler.onViewEvent(event, withState ? isChecked : null, button));
    }
}
