package com.draratro.android.edit.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Tag picker of the moment editor: the server's tags are listed and found; a new tag is created and selected. */
@RunWith(AppTestRunner.class)
public class MomentTagSearchFragmentTest {

    @Test
    public void tagSearchShowsServerTagsAndCreatedTag() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        MomentEditActivity editor = Robolectric.buildActivity(MomentEditActivity.class).setup().get();
        Ui.tap(editor.findViewById(R.id.add_tags_container));
        Ui.waitFor("server's tags listed", () -> picker(editor) != null && shows(picker(editor).getView(), "深夜食堂"));
        MomentTagSearchFragment picker = picker(editor);

        EditText search = picker.getView().findViewById(R.id.tv_content);
        search.requestFocus();
        search.setText("周末");
        View results = picker.getChildFragmentManager().findFragmentByTag("tag_moment_tag_search_result").getView();
        Ui.waitFor("server's tag found", () -> shows(results, "周末去哪儿"));

        String name = "新标签" + System.nanoTime() % 100000;
        search.setText(name);
        View create = results.findViewById(R.id.create_tag_container);
        Ui.waitFor("create option", () -> create.isShown() && shows(create, name));
        Ui.tap(create);
        Ui.waitFor("created tag selected", () -> shows(picker.getView().findViewById(R.id.selected_tag_list), name));
        assertEquals(name, ApiManager.getInstance().getApiService().searchTagList(1, 20, name)
                .blockingFirst().data.list.get(0).name);
    }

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
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
