/*
 * Builds a bare BaseActivity through Robolectric's full setup and checks the base layout it
 * inflates: a MultiStateView and a header ViewStub are found by id, and a view delegate exists.
 */
package com.melbelio.easylib.base.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewStub;

import com.gallavik.pin.AppTestRunner;
import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.widget.MultiStateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class BaseActivityTest {

    @Test
    public void screenBaseInflatesLayoutRoot() {
        BaseActivity<?> activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        assertTrue(activity.findViewById(ResourceIds.ViewIds.view_multi_state) instanceof MultiStateView);
        // A ViewStub still found under this id means the header has not been inflated during
        // setup.
        assertTrue(activity.findViewById(ResourceIds.ViewIds.header_view_stub) instanceof ViewStub);
        assertNotNull(activity.getViewDelegate());
    }
}
