// Stand-in for the Matisse gallery picker (com.zhihu.matisse, the fork this app used; not served
// by a registry): entry point. from(activity).choose(types) starts a SelectionCreator; the picker
// returns the chosen Uris and paths in the result intent, read back with obtainPathResult.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.ui.TdMatisseActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

public final class Matisse {

    private final WeakReference<Activity> mContext;

    private Matisse(Activity activity) {
        mContext = new WeakReference<>(activity);
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /**
     * Paths of the chosen pictures (remote url for a sample picture).
     */
    public static List<String> obtainPathResult(Intent data) {
        return data.getStringArrayListExtra(TdMatisseActivity.EXTRA_RESULT_SELECTION_PATH);
    }

    /** obtainPathResult under its shrunk name. */
    public static List<String> a(Intent data) {
        return obtainPathResult(data);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    /** choose under its shrunk name. */
    public SelectionCreator a(Set<MimeType> mimeTypes) {
        return choose(mimeTypes);
    }

    Activity getActivity() {
        return mContext.get();
    }
}
