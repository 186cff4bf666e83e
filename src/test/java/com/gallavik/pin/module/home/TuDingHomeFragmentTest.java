/*
 * Checks that the recommended feed on the home screen shows page 1 and appends page 2 when it is
 * scrolled to its end. Both pages, 5 per page, are read from the API beforehand, and only the
 * first column of each is compared. The list is found by walking each top-level fragment's child
 * fragments for a RecommendTemplateListFragment that has a view.
 */
package com.gallavik.pin.module.home;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.MainActivity;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.edit.poster.pojo.RecommendFeedData;
import com.gallavik.pin.module.home.templatelist.RecommendTemplateListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class TuDingHomeFragmentTest {

    @Test
    public void feedShowsFirstPageAndLoadsSecond() throws Exception {
        Ui.host();
        RecommendFeedData.Column page1 = ApiManager.getInstance().getApiService().getRecTemplateList(1, 5).blockingFirst().data.columnList.get(0);
        RecommendFeedData.Column page2 = ApiManager.getInstance().getApiService().getRecTemplateList(2, 5).blockingFirst().data.columnList.get(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        Ui.waitFor("first page", () -> {
            for (Fragment home : activity.getSupportFragmentManager().getFragments()) {
                for (Fragment f : home.getChildFragmentManager().getFragments()) {
                    if (f instanceof RecommendTemplateListFragment && f.getView() != null) {
                        list[0] = f.getView().findViewById(R.id.recycler_view);
                    }
                }
            }
            // Page 1 has arrived once the adapter holds exactly the first column's template count.
            return list[0] != null && list[0].getAdapter().getItemCount() == page1.templateList.list.size();
        });
        // scrolling to the end of the list loads the next page
        list[0].scrollToPosition(page1.templateList.list.size() - 1);
        // The adapter must then hold both pages; for example, 5 + 5 gives 10 items.
        Ui.waitFor("second page", () -> list[0].getAdapter().getItemCount()
                == page1.templateList.list.size() + page2.templateList.list.size());
    }
}
