// Stand-in for the Matisse fork's picture filter under its shrunk name: rejects pictures under
// a minimum width, height (pixels; 0 = any) or file size (bytes).
package com.zhihu.matisse.a;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.Set;

public class b extends Filter {

    private final int mMinWidth;
    private final int mMinHeight;
    private final int mMinSize;

    public b(int minWidth, int minHeight, int minSize) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mMinSize = minSize;
    }

    @Override
    protected Set<MimeType> constraintTypes() {
        return MimeType.ofImage();
    }

    @Override
    public IncapableCause filter(Context context, Item item) {
        if (!needFiltering(context, item)) {
            return null;
        }
        if (item.size < mMinSize) {
            return new IncapableCause(context.getString(R.string.matisse_error_under_quality));
        }
        if ((mMinWidth > 0 || mMinHeight > 0) && item.data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.data, options);
            if (options.outWidth < mMinWidth || options.outHeight < mMinHeight) {
                return new IncapableCause(context.getString(R.string.matisse_error_under_quality));
            }
        }
        return null;
    }
}
