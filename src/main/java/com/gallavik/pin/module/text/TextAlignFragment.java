/*
 * Supplies the text alignment panel's layout resource to the base fragment and adds nothing else.
 */
package com.gallavik.pin.module.text;

import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

public class TextAlignFragment extends WeltezoBaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_align;
    }
}
