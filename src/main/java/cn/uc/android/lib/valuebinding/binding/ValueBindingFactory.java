package cn.uc.android.lib.valuebinding.binding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Default binding of a view: a consumer registered in {@link ViewBindingContext} for the view's
 * class wins; otherwise the value is applied by view type.
 */
public final class ValueBindingFactory {

    private ValueBindingFactory() {
    }

    /**
     * A null view gives a binding that only keeps its value.
     */
    public static ValueBinding<View, Object> create(View view) {
        ValueBinding.ValueConsumer<View, Object> consumer =
                view != null ? ViewBindingContext.getInstance().createConsumer(view) : null;
        return new ValueBinding<View, Object>(view, consumer != null ? consumer : ValueBindingFactory::applyDefault);
    }

    /**
     * CompoundButton: Boolean checks it. Any other view: Boolean shows or hides it. TextView: the
     * value as text, null as empty. ImageView: Drawable, Bitmap or drawable resource id.
     */
    private static void applyDefault(View view, Object value) {
        if (view == null) {
            return;
        }
        if (value instanceof Boolean) {
            if (view instanceof CompoundButton) {
                ((CompoundButton) view).setChecked((Boolean) value);
            } else {
                view.setVisibility((Boolean) value ? View.VISIBLE : View.GONE);
            }
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (value == null) {
                textView.setText("");
            } else if (value instanceof CharSequence) {
                textView.setText((CharSequence) value);
            } else {
                textView.setText(String.valueOf(value));
            }
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (value instanceof Drawable) {
                imageView.setImageDrawable((Drawable) value);
            } else if (value instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap) value);
            } else if (value instanceof Integer) {
                imageView.setImageResource((Integer) value);
            } else if (value == null) {
                imageView.setImageDrawable(null);
            }
        }
    }
}
