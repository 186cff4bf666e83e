package com.weltezo.android.module.other.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The feedback screen: the header's submit text's click reaches FeedbackViewModel's handler, the message
 * it sets reaches the error view, and typed text reaches the model and the server.
 */
@RunWith(AppTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void submitClickReachesModelAndItsMessageReachesTheView() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View submit = activity.findViewById(R.id.tv_end);
        TextView error = activity.findViewById(R.id.tv_error_msg);

        submit.performClick();
        assertEquals(activity.getString(R.string.error_msg_not_null), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());

        ((EditText) activity.findViewById(R.id.et_feedback)).setText("  海报导出后有水印  ");
        Thread.sleep(400); // past the header's double-tap guard
        submit.performClick();
        // The server takes it and the model's success event closes the screen.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(activity.isFinishing());
    }
}
