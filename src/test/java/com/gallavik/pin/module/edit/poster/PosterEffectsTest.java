/*
 * Drives the poster editor under Robolectric through its filter, sticker and effect tabs, and
 * checks what each choice writes into the poster's elements. Each test opens template 6 through
 * PosterEditTest.openEditor and gets the hosting activity from the poster view's context. Tabs are
 * switched by reaching the editor's private fragment controller through reflection. Effect tests
 * take the start-for-result request the editor leaves on its shadow, build the effect screen from
 * that intent, paint a stroke and apply it, then hand the result back with receiveResult so the
 * editor updates its image element. UI changes are polled with waitFor rather than assumed to
 * happen at once.
 */
package com.gallavik.pin.module.edit.poster;

import static com.gallavik.pin.module.edit.poster.PosterEditTest.click;
import static com.gallavik.pin.module.edit.poster.PosterEditTest.openEditor;
import static com.gallavik.pin.module.edit.poster.PosterEditTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evroza.android.poster.ImageElement;
import com.evroza.android.poster.StickerElement;
import com.evroza.android.poster.model.ImageData;
import com.evroza.android.poster.model.StickerData;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.effect.Effect;
import com.gallavik.pin.module.edit.poster.effect.EffectResourceCache;
import com.gallavik.pin.module.edit.poster.effect.FingerPaintView;
import com.gallavik.pin.module.edit.poster.foggy.FoggyActivity;
import com.gallavik.pin.module.edit.poster.imagecover.ImageCoverEffectActivity;
import com.gallavik.pin.module.edit.poster.manager.StickerManager;
import com.melbelio.easylib.base.view.FragmentController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;

/** The editor's filter, sticker and effect tabs, against the replacement server. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PosterEffectsTest {
    /**
     * Reuses PosterEditTest's host setup, so these tests run against the same server state; it has
     * to run before openEditor in each test.
     */
    @Before
    public void setUpHost() {
        new PosterEditTest().setUpHost();
    }

    /** The server's filter list shows; choosing 黑白 (id 3) and setting 40 % records both in the image data. */
    @Test
    public void filterChosenWithIntensity() throws Exception {
        PosterEditViewModel vm = openEditor(6);
        FragmentActivity activity = activity(vm);
        // Waits until the filter button is enabled before it is clicked.
        waitFor(() -> activity.findViewById(R.id.filter).isEnabled());
        click(activity.findViewById(R.id.filter));
        RecyclerView list = tab(activity, PosterEditActivity.FragmentTag.FILTER).getView().findViewById(R.id.recycler_view);
        // Needs at least five entries and a bound holder at position 3, so the tap below lands on
        // the fourth filter, which the assertions expect to carry id 3.
        waitFor(() -> list.getAdapter().getItemCount() >= 5 && list.findViewHolderForAdapterPosition(3) != null);
        click(list.findViewHolderForAdapterPosition(3).itemView);
        // Type 1 is the image element. The lambdas below capture this same data object, so they
        // see later changes to it.
        ImageData data = (ImageData) vm.getPoster().getFirstElementOfType(1).getData();
        waitFor(() -> data.getFilterId() == 3);
        // The test expects a second tap on the filter that is already chosen to open the intensity
        // dialog, which is found next by its seek bar.
        click(list.findViewHolderForAdapterPosition(3).itemView);
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getView() != null && f.getView().findViewById(R.id.sb_intensity) != null));
        // Finds the dialog among the activity's fragments by whether its view contains
        // sb_intensity, not by tag or class.
        View dialog = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && f.getView().findViewById(R.id.sb_intensity) != null)
                .findFirst().get().getView();
        ((SeekBar) dialog.findViewById(R.id.sb_intensity)).setProgress(40);
        click(dialog.findViewById(R.id.iv_intensity_confirm));
        // Progress 40 is expected to be stored as a fraction near 0.4f. The tolerance of 0.01
        // absorbs float rounding instead of testing for exact equality.
        waitFor(() -> Math.abs(data.image.filter.value - 0.4f) < 0.01f);
        assertEquals("黑白", data.image.filter.name);
    }

    /** The sticker panel lists the server's packages; the first sticker downloads its package and lands on the poster. */
    @Test
    public void stickerBecomesElement() throws Exception {
        PosterEditViewModel vm = openEditor(6);
        FragmentActivity activity = activity(vm);
        // Switches to the sticker tab. Its grid sits in a child fragment, so the test waits until
        // one child fragment has a view.
        Fragment panel = tab(activity, PosterEditActivity.FragmentTag.STICKER);
        waitFor(() -> panel.getChildFragmentManager().getFragments().stream().anyMatch(f -> f.getView() != null));
        // Takes the grid from the first child fragment in the list.
        RecyclerView grid = panel.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.rv_sticker);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        // Package 1 must already be downloaded once the first sticker is bound, before any sticker
        // is tapped.
        assertTrue(StickerManager.getInstance().isPackageDownloaded(1));
        click(grid.findViewHolderForAdapterPosition(0).itemView);
        // Type 3 is the sticker element the tap adds to the poster.
        StickerElement sticker = vm.getPoster().getFirstElementOfType(3);
        assertEquals(101, ((StickerData) sticker.getData()).sticker.id);
        // The sticker file is named by package id and sticker id: package 1 and sticker 101 give
        // "1-101.png".
        assertTrue(new File(StickerManager.getInstance().getPackagePath(1), "1-101.png").exists());
    }

    /** The first effect opens FoggyActivity; painting and applying returns a file the editor then shows. */
    @Test
    public void foggyResultShown() throws Exception {
        PosterEditViewModel vm = openEditor(6);
        // Position 0 is the first effect. Index 1 of the returned pair is the intent the effect
        // screen sent back.
        Intent result = runEffect(vm, 0, FoggyActivity.class)[1];
        assertEquals(1, result.getIntExtra("result_effect_id", -1));
        ImageElement image = vm.getPoster().getFirstElementOfType(1);
        // The returned file path becomes the image element's mask path.
        assertEquals(result.getStringExtra("result_effect_file_path"), image.getMaskPath());
        assertTrue(image.getEffectIds().contains(1));
    }

    /** 泡泡 (effect 3) takes its overlay from the bundled image_cover.zip and returns its result. */
    @Test
    public void imageCoverFromBundledZip() throws Exception {
        PosterEditViewModel vm = openEditor(6);
        // Position 2 is the third list entry, which this test expects to be effect 3.
        Intent[] run = runEffect(vm, 2, ImageCoverEffectActivity.class);
        // Index 0 is the request intent. The Effect it carries under extra_effect is used to check
        // that the resource cache holds both the image and the LUT for it.
        Effect effect = run[0].getParcelableExtra("extra_effect");
        assertTrue(EffectResourceCache.getInstance().isImageValid(effect) && EffectResourceCache.getInstance().isLutValid(effect));
        Intent result = run[1];
        assertEquals(3, result.getIntExtra("result_effect_id", -1));
        assertTrue(new File(result.getStringExtra("result_effect_file_path")).exists());
        assertTrue(((ImageElement) vm.getPoster().getFirstElementOfType(1)).getEffectIds().contains(3));
    }

    /** A fast stroke records only three points; after undo and redo its second half is still painted. */
    @Test
    public void redoneStrokeKeepsEverySegment() throws Exception {
        PosterEditViewModel vm = openEditor(6);
        // Builds the effect screen from the editor's request but never applies it, so the editor's
        // poster stays untouched.
        Activity effect = Robolectric.buildActivity(FoggyActivity.class, startEffect(vm, 0, FoggyActivity.class).intent).setup().get();
        FingerPaintView canvas = effect.findViewById(R.id.v_foggy_drawing_view);
        waitFor(() -> canvas.getWidth() > 0 && canvas.getOriginalBitmap() != null);
        // With a width of 1000 the stroke points are at x 100, 500 and 900. The sample x of 750
        // lies between the last move and the up event, so it is painted only if that final segment
        // is drawn.
        int w = canvas.getWidth(), y = canvas.getHeight() / 2, x = w * 3 / 4;
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.5f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
        // The sample pixel has to differ from the original bitmap, which shows the stroke reached
        // it before undo.
        int painted = canvas.getOutputBitmap().getPixel(x, y);
        assertTrue(painted != canvas.getOriginalBitmap().getPixel(x, y));
        click(effect.findViewById(R.id.btn_undo));
        click(effect.findViewById(R.id.btn_redo));
        // Compares hex strings so a failure prints readable colours.
        assertEquals(Integer.toHexString(painted), Integer.toHexString(canvas.getOutputBitmap().getPixel(x, y)));
    }

    /** Taps effect {@code position}, paints across the effect screen it opens, applies, hands the result back; returns both intents. */
    private static Intent[] runEffect(PosterEditViewModel vm, int position, Class<? extends Activity> screen) throws Exception {
        // The editor is looked up before the effect starts, because it has to receive the result
        // later.
        FragmentActivity editor = activity(vm);
        ShadowActivity.IntentForResult started = startEffect(vm, position, screen);
        // setup() takes the effect screen through create, start and resume, so its views are laid
        // out.
        Activity effect = Robolectric.buildActivity(screen, started.intent).setup().get();
        FingerPaintView canvas = effect.findViewById(R.id.v_foggy_drawing_view);
        waitFor(() -> canvas.getWidth() > 0 && canvas.getOriginalBitmap() != null);
        paint(canvas);
        // Apply is expected to become enabled only after painting.
        waitFor(() -> effect.findViewById(R.id.tv_apply).isEnabled());
        click(effect.findViewById(R.id.tv_apply));
        waitFor(effect::isFinishing);
        ShadowActivity effectShadow = Shadows.shadowOf(effect);
        assertEquals(Activity.RESULT_OK, effectShadow.getResultCode());
        // Passing the same intent that was started lets the shadow find the request code it was
        // started with, so the editor's result handler sees REQUEST_CODE_EFFECT.
        Shadows.shadowOf(editor).receiveResult(started.intent, effectShadow.getResultCode(), effectShadow.getResultIntent());
        return new Intent[]{started.intent, effectShadow.getResultIntent()};
    }

    /** Taps effect {@code position} in the editor and returns the request it starts for {@code screen}. */
    private static ShadowActivity.IntentForResult startEffect(PosterEditViewModel vm, int position, Class<? extends Activity> screen) throws Exception {
        FragmentActivity editor = activity(vm);
        // Clicking the effect button and then calling tab both make sure the effect tab is
        // current.
        click(editor.findViewById(R.id.effect));
        RecyclerView list = tab(editor, PosterEditActivity.FragmentTag.EFFECT).getView().findViewById(R.id.rv_effect_category);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        click(list.findViewHolderForAdapterPosition(position).itemView);
        ShadowActivity shadow = Shadows.shadowOf(editor);
        // A one-element array lets the lambda store the match, because a local variable captured
        // by a lambda cannot be reassigned.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Drains started requests until one carries REQUEST_CODE_EFFECT. Requests with other
            // codes are discarded, and the loop stops once a match is kept.
            for (ShadowActivity.IntentForResult i = shadow.getNextStartedActivityForResult(); i != null && started[0] == null;
                    i = shadow.getNextStartedActivityForResult()) {
                started[0] = i.requestCode == PosterEditActivity.REQUEST_CODE_EFFECT ? i : null;
            }
            return started[0] != null;
        });
        // Checks that the request targets the expected screen class.
        assertEquals(screen.getName(), started[0].intent.getComponent().getClassName());
        return started[0];
    }

    /** One finger stroke across the middle of the view. */
    private static void paint(View view) {
        // Ten moves 20 ms apart step x from 0.26 to 0.8 of the width (0.2 + 10 × 0.06). The up
        // event at 240 ms lands on that same last x.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.2f, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, view.getWidth() * (0.2f + i * 0.06f), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, view.getWidth() * 0.8f, y, 0));
    }

    private static FragmentActivity activity(PosterEditViewModel vm) {
        // The poster view's context is the editor activity, so the cast gets the screen that hosts
        // the poster.
        return (FragmentActivity) vm.getPoster().getView().getContext();
    }

    /** The editor's tab fragment under {@code tag}, shown through the editor's own controller. */
    private static Fragment tab(FragmentActivity activity, String tag) throws Exception {
        // Reads the private field by name, so the lookup throws if the field is renamed.
        Field field = PosterEditActivity.class.getDeclaredField("mFragmentController");
        field.setAccessible(true);
        FragmentController<?> controller = (FragmentController<?>) field.get(activity);
        // Calls showFragment only when another tab is current, so a tab that is already showing is
        // not shown again.
        if (!tag.equals(controller.getCurrentTag())) {
            controller.showFragment(tag);
        }
        // Waits for the new fragment's view, since callers read views from it right away.
        waitFor(() -> controller.getCurrentFragment() != null && controller.getCurrentFragment().getView() != null);
        return controller.getCurrentFragment();
    }
}
