/*
 * Follows a hashtag deep link through LinkActivity to the template dialog that MainActivity shows,
 * and checks the dialog against the server. The test first reads page 1 of hashtag 2's templates,
 * 20 per page, from the same API service the app uses, so the expected count and title match what
 * the app sees. It then takes the intent LinkActivity starts, builds MainActivity from it, and
 * polls until the dialog's list is full and drawn.
 */
package com.gallavik.pin.module.hashtag;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.LinkActivity;
import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.MainActivity;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.List;

@RunWith(AppTestRunner.class)
public class HashTagLinkTest {

    @Test
    public void linkOpensHashTagTemplates() throws Exception {
        Ui.host();
        List<Template> templates = ApiManager.getInstance().getApiService().getTemplateListByHashTag(2, 1, 20).blockingFirst().data.list;
        Activity link = Robolectric.buildActivity(LinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tuding://detail-tag?id=2&targetTemplateId=4"))).setup().get();
        // LinkActivity does not show the dialog itself; the intent it starts is read from the
        // shadow and used to build a real MainActivity.
        Intent main = Shadows.shadowOf(link).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();

        // A one-slot array lets the polling lambda keep the dialog view it finds.
        View[] dialog = new View[1];
        Ui.waitFor("hashtag templates", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Fragments of other types leave the previous value in place.
                dialog[0] = f instanceof HashTagTemplateListDialogFragment ? f.getView() : dialog[0];
            }
            RecyclerView covers = dialog[0] == null ? null : dialog[0].findViewById(R.id.template_list);
            // the server's covers, the first one loaded
            return covers != null && covers.getAdapter().getItemCount() == templates.size() && covers.getChildCount() > 0
                    && ((ImageView) covers.getChildAt(0).findViewById(R.id.cover)).getDrawable() != null;
        });
        // The dialog title must equal the hashtag name carried by the first template from the
        // server.
        assertEquals(templates.get(0).hashTag.name, ((TextView) dialog[0].findViewById(R.id.title)).getText().toString());
    }
}
