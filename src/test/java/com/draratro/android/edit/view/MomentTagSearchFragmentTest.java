/*
 * Exercises the tag picker opened from the moment editor against the server's tags. Each test logs
 * in, opens MomentEditActivity, taps the tag area, then waits through picker until a
 * MomentTagSearchFragment with a view shows a known server tag. find types a query into the
 * picker's search field and returns the view of the child fragment tagged
 * tag_moment_tag_search_result once it shows the expected tag. shows is the recursive text check
 * every wait relies on, and it counts only views currently shown.
 */
package com.draratro.android.edit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.melbelio.easylib.base.view.LifecycleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Tag picker of the moment editor: the server's tags are listed and found; a new tag is created and selected. */
@RunWith(AppTestRunner.class)
public class MomentTagSearchFragmentTest {

    @Test
    public void tagSearchShowsServerTagsAndCreatedTag() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        MomentEditActivity editor = Robolectric.buildActivity(MomentEditActivity.class).setup().get();
        Ui.tap(editor.findViewById(R.id.add_tags_container));
        // picker returns null while no fragment with a view is attached, so the null check guards
        // the shows call.
        Ui.waitFor("server's tags listed", () -> picker(editor) != null && shows(picker(editor).getView(), "深夜食堂"));
        MomentTagSearchFragment picker = picker(editor);

        View results = find(picker, "周末", "周末去哪儿");
        EditText search = picker.getView().findViewById(R.id.tv_content);

        // The nanoTime suffix below 100000 gives up to five digits, so in practice each run
        // creates a tag name new to the server.
        String name = "新标签" + System.nanoTime() % 100000;
        search.setText(name);
        // The create option lives inside the search results view returned by find.
        View create = results.findViewById(R.id.create_tag_container);
        // The create option must be shown and carry the typed name, since its text follows the
        // search field.
        Ui.waitFor("create option", () -> create.isShown() && shows(create, name));
        Ui.tap(create);
        Ui.waitFor("created tag selected", () -> shows(picker.getView().findViewById(R.id.selected_tag_list), name));
        // The created tag must be the first match when the server's tag search is queried by its
        // exact name, page 1 of 20.
        assertEquals(name, ApiManager.getInstance().getApiService().searchTagList(1, 20, name)
                .blockingFirst().data.list.get(0).name);
    }

    @Test
    public void tagPickerStillPicksTagsAfterRecreate() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        ActivityController<MomentEditActivity> controller = Robolectric.buildActivity(MomentEditActivity.class).setup();
        Ui.tap(controller.get().findViewById(R.id.add_tags_container));
        Ui.waitFor("picker open", () -> picker(controller.get()) != null);
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, so controller.get() afterwards returns a new
        // editor, and the picker fragment must be looked up again.
        controller.configurationChange(turned); // the screen turns while the picker is open: a new editor
        MomentEditActivity editor = controller.get();
        // The wait re-queries picker(editor) each round because the fragment and its view are
        // re-created with the editor.
        Ui.waitFor("server's tags listed again", () -> picker(editor) != null && shows(picker(editor).getView(), "深夜食堂"));
        MomentTagSearchFragment picker = picker(editor);

        View results = find(picker, "周末", "周末去哪儿");
        ArrayList<View> names = new ArrayList<>();
        results.findViewsWithText(names, "周末去哪儿", View.FIND_VIEWS_WITH_TEXT);
        // The add button is looked up two parents above the first view whose text matches the tag
        // name, in the row that holds both.
        Ui.tap(((View) names.get(0).getParent().getParent()).findViewById(R.id.add));
        Ui.waitFor("tag selected", () -> shows(picker.getView().findViewById(R.id.selected_tag_list), "周末去哪儿"));
    }

    /** The search results wait hidden under the tag list and count as shown only once a search shows them. */
    @Test
    public void hiddenSearchResultsAreNotShownUntilASearch() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        MomentEditActivity editor = Robolectric.buildActivity(MomentEditActivity.class).setup().get();
        Ui.tap(editor.findViewById(R.id.add_tags_container));
        Ui.waitFor("server's tags listed", () -> picker(editor) != null && shows(picker(editor).getView(), "深夜食堂"));
        // The results fragment is a child of the picker, reached by its fragment tag.
        LifecycleFragment results = (LifecycleFragment) picker(editor).getChildFragmentManager()
                .findFragmentByTag("tag_moment_tag_search_result");
        // Before any search the results are not counted as shown; after find has shown a match
        // they are.
        assertFalse(results.isPageShow());
        find(picker(editor), "周末", "周末去哪儿");
        assertTrue(results.isPageShow());
    }

    /** Types {@code text} into the picker's search field; returns the results once they show {@code found}. */
    private static View find(MomentTagSearchFragment picker, String text, String found) throws Exception {
        EditText search = picker.getView().findViewById(R.id.tv_content);
        // Focus is requested before typing, as a user's tap would give it.
        search.requestFocus();
        search.setText(text);
        // The results view is taken once, before the wait, and the wait keeps polling that same
        // view.
        View results = picker.getChildFragmentManager().findFragmentByTag("tag_moment_tag_search_result").getView();
        Ui.waitFor("server's tag found", () -> shows(results, found));
        return results;
    }

    /**
     * Scans the editor's fragments for the first MomentTagSearchFragment that already has a view,
     * and returns null if none has one; callers check for that.
     */
    private static MomentTagSearchFragment picker(MomentEditActivity editor) {
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof MomentTagSearchFragment && f.getView() != null) {
                return (MomentTagSearchFragment) f;
            }
        }
        return null;
    }

    /** A shown text view under view whose text holds the given text. */
    private static boolean shows(View view, String text) {
        // Matches by contains, so a query like 周末 also matches 周末去哪儿; hidden views never match,
        // because isShown needs the view and all its ancestors visible and attached.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // Depth-first over the children; the loop condition stops at once for views that are not
        // ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
