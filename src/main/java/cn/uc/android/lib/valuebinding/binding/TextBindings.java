package cn.uc.android.lib.valuebinding.binding;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Two-way text binding: values are shown as text, and the bound value reads back the current
 * text, so an EditText's input is what the view model gets.
 */
public final class TextBindings {

    private TextBindings() {
    }

    public static ValueBinding<TextView, Object> of(TextView textView) {
        return new ValueBinding<TextView, Object>(textView, null,
                TextBindings::readText, TextBindings::writeText);
    }

    private static Object readText(TextView textView) {
        return textView != null ? textView.getText().toString() : null;
    }

    /**
     * Null shows as empty. Equal text is left alone, so a watcher on the view does not fire and
     * the cursor stays where it is.
     */
    private static void writeText(TextView textView, Object value) {
        if (textView == null) {
            return;
        }
        CharSequence text = value == null ? "" : (value instanceof CharSequence ? (CharSequence) value : String.valueOf(value));
        if (TextUtils.equals(textView.getText(), text)) {
            return;
        }
        textView.setText(text);
        if (textView instanceof EditText) {
            // Editing goes on at the end of the new text.
            ((EditText) textView).setSelection(textView.getText().length());
        }
    }
}
