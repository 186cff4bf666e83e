package com.gallavik.pin.module.edit.poster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.draratro.android.http.ApiManager;
import com.evroza.android.poster.ImageElement;
import com.evroza.android.poster.Poster;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ImageData;
import com.evroza.android.poster.model.TextData;
import com.evroza.android.poster.TextElement;
import com.gallavik.pin.AppTestRunner;
import com.weltezo.android.util.FileUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.manager.PosterFileManager;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

/** The poster editor opened as the picker hands it over, against the replacement server. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PosterEditTest {
    /** The host's part, as in AppStart: frames every 16 ms, OpenGL ES 2 reported for GPUImage. */
    @Before
    public void setUpHost() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** Template 6 (one image, one text) from the server opens with the user's photo in its image slot. */
    @Test
    public void templateOpensWithPhoto() throws Exception {
        PosterEditViewModel vm = openEditor(6);
        Poster poster = vm.getPoster();
        ImageElement image = poster.getFirstElementOfType(1);
        TextElement text = poster.getFirstElementOfType(2);
        assertEquals(2, poster.getAllElements().size());
        assertTrue(image.getData().getImgUrl(), image.getData().getImgUrl().startsWith(
                PosterFileManager.getInstance().getDraftDir(vm.getDraftId()).getPath()));
        assertEquals(300, image.getBitmap2().getWidth());
        assertEquals("生活明朗，万物可爱", text.getView().getText().toString());
    }

    /** Tapping the text twice opens the text editor; the served font is downloaded, the text edited; undo/redo. */
    @Test
    public void editTextAndFontUndoRedo() throws Exception {
        PosterEditViewModel vm = openEditor(6);
        Poster poster = vm.getPoster();
        Rect bounds = new Rect();
        ((TextElement) poster.getFirstElementOfType(2)).fillBounds(bounds);
        Typeface before = ((TextElement) poster.getFirstElementOfType(2)).getView().getTypeface();
        tap(poster.getView(), bounds.centerX(), bounds.centerY());
        tap(poster.getView(), bounds.centerX(), bounds.centerY());
        FragmentActivity activity = (FragmentActivity) poster.getView().getContext();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("text_edit") != null);
        View edit = activity.getSupportFragmentManager().findFragmentByTag("text_edit").getView();
        View download = edit.findViewById(R.id.tv_download_font);
        waitFor(download::isShown);
        // The button works once the font's details are in; the user taps until it does.
        waitFor(() -> {
            if (download.isShown()) {
                download.performClick();
            }
            return FontResPackage.getInstance().hasFont(1);
        });
        ((EditText) edit.findViewById(R.id.et_text_input)).setText("你好世界");
        click(edit.findViewById(R.id.iv_confirm));
        waitFor(() -> "你好世界".equals(text(poster)));
        Typeface served = ((TextElement) poster.getFirstElementOfType(2)).getView().getTypeface();
        assertNotEquals(before, served);
        click(activity.findViewById(R.id.btn_undo));
        waitFor(() -> "生活明朗，万物可爱".equals(text(poster)));
        click(activity.findViewById(R.id.btn_redo));
        waitFor(() -> "你好世界".equals(text(poster)));
        assertEquals(served, ((TextElement) poster.getFirstElementOfType(2)).getView().getTypeface());
    }

    /** A colour change is saved into the draft; the editor opened on that draft shows the same elements. */
    @Test
    public void draftReopensWithSameElements() throws Exception {
        PosterEditViewModel vm = openEditor(6);
        TextElement text = vm.getPoster().getFirstElementOfType(2);
        text.updateColor(Color.RED);
        File file = PosterFileManager.getInstance().getDraftFile(vm.getDraftId());
        waitFor(() -> file.exists() && FileUtils.readText(file).contains(text.getData().textColor()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PosterEditActivity.class)
                .putExtra("arg_draft_id", vm.getDraftId().longValue());
        PosterEditViewModel reopened = VmProviders.of(Robolectric.buildActivity(PosterEditActivity.class, intent)
                .setup().get()).get(PosterEditViewModel.class);
        waitFor(() -> reopened.getPoster() != null && reopened.getPoster().getView().getWidth() > 0);
        assertEquals(elements(vm.getPoster()), elements(reopened.getPoster()));
    }

    /** Each element's id, type and content (text and colour, or image). */
    private static List<String> elements(Poster poster) {
        List<String> out = new ArrayList<>();
        for (PosterElement e : poster.getAllElements()) {
            ElementData d = e.getData();
            out.add(d.id + "/" + d.type + "/" + (d instanceof TextData ? ((TextData) d).font.text + ((TextData) d).textColor()
                    : ((ImageData) d).getImgUrl()));
        }
        return out;
    }

    private static String text(Poster poster) {
        return ((TextElement) poster.getFirstElementOfType(2)).getView().getText().toString();
    }

    static void tap(View view, float x, float y) throws Exception {
        Thread.sleep(350);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Clicks as a user would (the app drops clicks within 300 ms of the last one). */
    static void click(View view) throws Exception {
        Thread.sleep(350);
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Starts the editor with a template from the server and a photo from the files dir, as the picker does. */
    static PosterEditViewModel openEditor(int templateId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Template template = ApiManager.getInstance().getApiService().getTemplateDetail(templateId).blockingFirst().data;
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(photo));
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getPath());
        PosterEditActivity.start(app, template, "test", "t5", uris, paths, true);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        PosterEditActivity activity = Robolectric.buildActivity(PosterEditActivity.class, intent).setup().get();
        PosterEditViewModel vm = VmProviders.of(activity).get(PosterEditViewModel.class);
        waitFor(() -> vm.getPoster() != null && vm.getPoster().getView().getWidth() > 0
                && ((ImageElement) vm.getPoster().getFirstElementOfType(1)).getBitmap2() != null);
        return vm;
    }

    /** Lets the main looper run with real time until the condition holds (20 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.call());
    }
}
