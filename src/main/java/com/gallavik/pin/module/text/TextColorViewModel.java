/*
 * Holds the fixed palette for the text color picker. loadTextColors builds eleven Android Color
 * constants (black, the grays, white, then the primary and secondary hues) and publishes them
 * under the key that TextColorFragment binds.
 */
package com.gallavik.pin.module.text;

import android.app.Application;
import android.graphics.Color;

import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import java.util.ArrayList;
import java.util.List;

public class TextColorViewModel extends ListPageViewModel<Integer>  {
    static final String KEY_TEXT_COLOR_LIST = "dataList";

    public TextColorViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<Integer> model() {
        return null;
    }

    void loadTextColors() {
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.BLACK);
        colors.add(Color.DKGRAY);
        colors.add(Color.GRAY);
        colors.add(Color.LTGRAY);
        colors.add(Color.WHITE);
        colors.add(Color.RED);
        colors.add(Color.GREEN);
        colors.add(Color.BLUE);
        colors.add(Color.YELLOW);
        colors.add(Color.CYAN);
        colors.add(Color.MAGENTA);
        // Each call publishes a new list; its order is the left-to-right swatch order in the
        // picker.
        setBindingValue(KEY_TEXT_COLOR_LIST, colors);
    }
}
