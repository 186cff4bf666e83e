// Stand-in for the Matisse gallery picker: the settings of the current picker launch. a() is the
// shrunk getInstance; the one-letter fields are the shrunk names the app's picker files read.
package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.listener.OnFinishHandler;

import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.Set;

public final class SelectionSpec {

    private static SelectionSpec sInstance = new SelectionSpec();

    public Set<MimeType> mimeTypeSet;
    public int themeId;
    public int orientation;
    public int maxSelectable;
    public List<Filter> filters;
    public CaptureStrategy captureStrategy;
    public OnFinishHandler onFinishHandler;
    /** Set once a SelectionCreator has filled this launch in. */
    public boolean hasInited;

    /** countable: the check shows the selection order. */
    public boolean f;
    /** capture: photos can be taken from the picker. */
    public boolean k;
    /** spanCount */
    public int m;
    /** gridExpectedSize: when positive, columns follow from it instead of spanCount. */
    public int n;
    /** thumbnailScale */
    public float o;
    /** imageEngine */
    public ImageEngine p;
    /** Sample picture urls for the head of the "all" album (fork). */
    public BehaviorSubject<List<String>> x;

    private SelectionSpec() {
        reset();
    }

    /** getInstance */
    public static SelectionSpec a() {
        return sInstance;
    }

    public static SelectionSpec getCleanInstance() {
        sInstance.reset();
        sInstance.hasInited = true;
        return sInstance;
    }

    private void reset() {
        mimeTypeSet = null;
        themeId = 0;
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        maxSelectable = 1;
        filters = null;
        captureStrategy = null;
        onFinishHandler = null;
        hasInited = false;
        f = false;
        k = false;
        m = 3;
        n = 0;
        o = 0.5f;
        p = null;
        x = null;
    }
}
