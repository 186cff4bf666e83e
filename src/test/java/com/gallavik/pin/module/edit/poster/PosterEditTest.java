package com.gallavik.pin.module.edit.poster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.text.Spanned;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.http.ApiManager;
import com.draratro.android.utils.GsonListStore;
import com.evroza.android.poster.GroupElement;
import com.evroza.android.poster.ImageElement;
import com.evroza.android.poster.Poster;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ImageData;
import com.evroza.android.poster.model.TextData;
import com.evroza.android.poster.TextElement;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.Ui;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.manager.DraftManager;
import com.gallavik.pin.module.edit.poster.manager.PosterFileManager;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.text.TextEditViewModel;
import com.gallavik.pin.module.text.emotion.BitmapImageSpan;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.TextFont;
import com.gallavik.pin.module.text.sentences.SentencesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;
import io.reactivex.observers.TestObserver;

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

    /** A font whose download does not match its listed md5 is reported as failed and its file is not left in the font folder. */
    @Test
    public void fontFailingItsMd5IsNotKept() throws Exception {
        Fragment edit = openTextEdit(openEditor(6).getPoster());
        TextEditViewModel editVm = VmProviders.of(edit).get(TextEditViewModel.class);
        waitFor(() -> editVm.getBindingValue(TextEditViewModel.KEY_DOWNLOAD_FONT_NAME) != null);
        // the font as a list would give it with an md5 the served file does not have
        List<TextFont> fonts = editVm.getBindingValue(TextEditViewModel.KEY_DOWNLOAD_FONT_NAME);
        fonts.get(0).md5 = "0123456789abcdef0123456789abcdef";
        Ui.tap(edit.getView().findViewById(R.id.tv_download_font));
        waitFor(() -> "字体下载失败...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ResourceManager.isResourceFileExists(fonts.get(0)));
        assertTrue(edit.getView().findViewById(R.id.tv_download_font).isShown());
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

    /** Of three saved drafts, the newest has lost its file and the oldest's holds a blank line: loading gives the middle one and forgets only the lost one. */
    @Test
    public void draftWithLostFileLeavesTheOthers() throws Exception {
        List<Long> saved = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            PosterEditViewModel vm = openEditor(6);
            TextElement text = vm.getPoster().getFirstElementOfType(2);
            text.updateColor(Color.RED);
            File file = PosterFileManager.getInstance().getDraftFile(vm.getDraftId());
            waitFor(() -> FileUtils.readText(file).contains(text.getData().textColor()));
            saved.add(0, vm.getDraftId());
        }
        assertTrue(PosterFileManager.getInstance().getDraftFile(saved.get(0)).delete());
        assertTrue(FileUtils.writeFile(PosterFileManager.getInstance().getDraftFile(saved.get(2)).getPath(), "\n", false));
        TestObserver<List<PosterDraftInfo>> load = DraftManager.getInstance().loadDraftsFromDisk().test();
        waitFor(load::isTerminated);
        load.assertNoErrors();
        assertEquals(saved.subList(1, 2), load.values().get(0).stream().map(d -> d.draftId).collect(Collectors.toList()));
        assertEquals(GsonListStore.gson.toJson(saved.subList(1, 3)),
                SpUtils.getString(RuntimeEnvironment.getApplication(), "poster_edit_draft_id_list", "[]"));
    }

    /** Template 2 opens with 开心 drawn as its two frames; 今天开心 typed in the text editor keeps 开心 so on the poster. */
    @Test
    public void emotionTextTemplateAndTypedEmotionText() throws Exception {
        PosterEditViewModel vm = openEditor(2);
        Poster poster = vm.getPoster();
        assertEquals(2, emotionFrames(poster));
        View edit = openTextEdit(poster).getView();
        // The preview of the text is up before a finger types.
        ViewGroup preview = edit.findViewById(R.id.fl_poster_preview_container);
        waitFor(() -> preview.getChildCount() > 0 && preview.getChildAt(0).getWidth() > 0);
        ((EditText) edit.findViewById(R.id.et_text_input)).setText("今天开心");
        click(edit.findViewById(R.id.iv_confirm));
        waitFor(() -> "今天开心".equals(text(poster)));
        assertEquals(2, emotionFrames(poster));
    }

    /** The same text set twice while its suggestions load (pasted over itself) still ends with the suggestions shown. */
    @Test
    public void sameTextTwiceStillShowsSuggestions() throws Exception {
        Fragment edit = openTextEdit(openEditor(2).getPoster());
        waitFor(() -> edit.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SentencesFragment && f.getView() != null));
        View sentences = edit.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SentencesFragment).findFirst().get().getView();
        EditText input = edit.getView().findViewById(R.id.et_text_input);
        input.setText("今天开心");
        input.setText("今天开心");
        RecyclerView list = sentences.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, sentences.findViewById(R.id.progress_lottie).getVisibility());
    }

    /** With the text panel open, a finger works its header, and a tap on the poster's text above it opens the text editor. */
    @Test
    public void textPanelHeaderAndPosterTakeFingerTaps() throws Exception {
        PosterEditViewModel vm = openEditor(6);
        FragmentActivity activity = (FragmentActivity) vm.getPoster().getView().getContext();
        float[] xy = textInWindow(vm.getPoster());
        tap(activity.getWindow().getDecorView(), xy[0], xy[1]);
        View panel = textPanel(activity);
        Ui.tap(panel.findViewById(R.id.emotion_text));
        waitFor(() -> shown(panel, R.id.rv_emotion_text_tab) != null);
        tap(panel, xy[0], xy[1]);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("text_edit") != null);
    }

    /** With the emotion-text package in (the home loads it), the 表情字 tab lists the server's first page and switches category by finger; a tapped text goes onto the poster, centred. */
    @Test
    public void emotionTextTabListsServerTexts() throws Exception {
        EmotionTextManager.getInstance().load();
        waitFor(() -> EmotionTextManager.getInstance().getEmotionText(12) != null);
        PosterEditViewModel vm = openEditor(6);
        FragmentActivity activity = (FragmentActivity) vm.getPoster().getView().getContext();
        Ui.tap(activity.findViewById(R.id.element));
        View panel = textPanel(activity);
        Ui.tap(panel.findViewById(R.id.emotion_text));
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> shown(panel, R.id.fl_fragment_container) != null
                && (list[0] = (RecyclerView) shown(shown(panel, R.id.fl_fragment_container), R.id.recycler_view)) != null
                && list[0].getChildCount() > 0);
        assertEquals(10, list[0].getAdapter().getItemCount());
        // the side bar shows every category; a finger on the second (开心) switches the list to its 4 texts
        RecyclerView tabs = (RecyclerView) shown(panel, R.id.rv_emotion_text_tab);
        assertEquals(4, tabs.getChildCount());
        Ui.tap(tabs.getChildAt(1));
        waitFor(() -> (list[0] = (RecyclerView) shown(shown(panel, R.id.fl_fragment_container), R.id.recycler_view)) != null
                && list[0].getChildCount() > 0 && list[0].getAdapter().getItemCount() == 4);
        // the category left is of normal weight again, the chosen one bold
        assertEquals(Typeface.NORMAL, ((TextView) tabs.getChildAt(0).findViewById(R.id.tv_name)).getTypeface().getStyle());
        assertEquals(Typeface.BOLD, ((TextView) tabs.getChildAt(1).findViewById(R.id.tv_name)).getTypeface().getStyle());
        Ui.tap(list[0].getChildAt(0));
        waitFor(() -> vm.getPoster().getAllElements().size() == 3);
        assertEquals(2, emotionFrames(vm.getPoster()));
        // the text is placed so that its rough box (its length times the font size) is centred
        TextElement added = (TextElement) vm.getPoster().getAllElements().get(2);
        String text = added.getView().getText().toString();
        assertEquals(0.5f, added.getData().x + text.length() * added.getData().font.size / 2, 0.01f);
    }

    /** In template 4's two-line group, 丧 at the end of the first line replaced by an emoji stays whole on that line. */
    @Test
    public void emojiAtGroupLineEndStaysWhole() throws Exception {
        Poster poster = openEditor(4).getPoster();
        View edit = openTextEdit(poster, groupInWindow(poster)).getView();
        ViewGroup preview = edit.findViewById(R.id.fl_poster_preview_container);
        waitFor(() -> preview.getChildCount() > 0 && preview.getChildAt(0).getWidth() > 0);
        ((EditText) edit.findViewById(R.id.et_text_input)).setText("今天有点😀但明天会好的");
        click(edit.findViewById(R.id.iv_confirm));
        waitFor(() -> !groupLines(poster).get(0).equals("今天有点丧"));
        List<String> lines = groupLines(poster);
        assertTrue("a line holds half an emoji", lines.stream().allMatch(line -> line.codePoints().noneMatch(c -> Character.getType(c) == Character.SURROGATE)));
        assertEquals(Arrays.asList("今天有点😀", "但明天会好的"), lines);
    }

    /** A group whose first line ends in a word and whose second starts with one, 开心 on the second: reopened, the input shows 开心 as emotion text. */
    @Test
    public void groupEmotionTextAfterJoiningSpace() throws Exception {
        EmotionTextManager.getInstance().load();
        waitFor(() -> EmotionTextManager.getInstance().getEmotionText(12) != null);
        Poster poster = openEditor(4).getPoster();
        FragmentActivity activity = (FragmentActivity) poster.getView().getContext();
        View edit = openTextEdit(poster, groupInWindow(poster)).getView();
        ViewGroup preview = edit.findViewById(R.id.fl_poster_preview_container);
        waitFor(() -> preview.getChildCount() > 0 && preview.getChildAt(0).getWidth() > 0);
        ((EditText) edit.findViewById(R.id.et_text_input)).setText("今天有点Happy\nOK开心");
        click(edit.findViewById(R.id.iv_confirm));
        waitFor(() -> groupLines(poster).get(1).startsWith("OK"));
        // the new group stays selected with the text panel up; one more finger on it opens the editor again
        View panel = textPanel(activity);
        waitFor(() -> poster.<PosterElement>getFirstElementOfType(99).getView().getHeight() > 0);
        float[] xy = groupInWindow(poster);
        tap(panel, xy[0], xy[1]);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("text_edit") != null);
        Spanned text = ((EditText) activity.getSupportFragmentManager().findFragmentByTag("text_edit").getView().findViewById(R.id.et_text_input)).getText();
        String shown = Arrays.stream(text.getSpans(0, text.length(), BitmapImageSpan.class))
                .sorted(Comparator.comparingInt(text::getSpanStart))
                .map(span -> text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString()).collect(Collectors.joining());
        assertEquals("开心", shown);
    }

    /** A finger on the poster's text opens the text panel, and a second one the text editor. */
    private static Fragment openTextEdit(Poster poster) throws Exception {
        return openTextEdit(poster, textInWindow(poster));
    }

    /** A finger at that point of the poster opens the text panel, and a second one the text editor. */
    private static Fragment openTextEdit(Poster poster, float[] xy) throws Exception {
        FragmentActivity activity = (FragmentActivity) poster.getView().getContext();
        tap(activity.getWindow().getDecorView(), xy[0], xy[1]);
        tap(textPanel(activity), xy[0], xy[1]);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("text_edit") != null);
        return activity.getSupportFragmentManager().findFragmentByTag("text_edit");
    }

    /** Centre of the poster's text in window coordinates, where a finger touches it. */
    private static float[] textInWindow(Poster poster) {
        Rect bounds = new Rect();
        ((TextElement) poster.getFirstElementOfType(2)).fillBounds(bounds);
        int[] xy = new int[2];
        poster.getView().getLocationInWindow(xy);
        return new float[]{xy[0] + bounds.centerX(), xy[1] + bounds.centerY()};
    }

    /** A point in the top quarter of the poster's group, which the text panel leaves in sight, in window coordinates. */
    private static float[] groupInWindow(Poster poster) {
        Rect bounds = new Rect();
        ((GroupElement) poster.getFirstElementOfType(99)).fillBounds(bounds);
        int[] xy = new int[2];
        poster.getView().getLocationInWindow(xy);
        return new float[]{xy[0] + bounds.centerX(), xy[1] + bounds.top + bounds.height() / 4f};
    }

    /** The window of the text panel the editor shows, once it is laid out. */
    private static View textPanel(FragmentActivity activity) throws Exception {
        // Ready once the panel has given its placeholder over the poster its height (the layout's 300dp stands in).
        waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TextSayingFragment2");
            View holder = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.place_holder);
            return holder != null && holder.getHeight() == holder.getLayoutParams().height
                    && holder.getHeight() != Math.round(300 * holder.getResources().getDisplayMetrics().density);
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TextSayingFragment2"))
                .getDialog().getWindow().getDecorView();
    }

    /** The first view with that id that is shown. */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Emotion-text frames drawn in the poster's texts. */
    private static int emotionFrames(Poster poster) {
        int frames = 0;
        for (PosterElement e : poster.getAllElements()) {
            if (e instanceof TextElement) {
                Spanned text = (Spanned) ((TextElement) e).getView().getText();
                frames += text.getSpans(0, text.length(), BitmapImageSpan.class).length;
            }
        }
        return frames;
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

    /** The texts of the lines in the poster's group. */
    private static List<String> groupLines(Poster poster) {
        return ((GroupElement) poster.getFirstElementOfType(99)).getAllElements().stream()
                .map(e -> ((TextElement) e).getView().getText().toString()).collect(Collectors.toList());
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
        // A person reaches the editor only after the app's launch draft check (LaunchInitializer) has come to its end:
        // no stored draft, or the stored drafts read and then the publish list loaded or an error logged with its stack.
        waitFor(() -> {
            List<String> messages = ShadowLog.getLogsForTag("AppLogger").stream()
                    .map(log -> log.type == Log.ERROR && log.msg.contains("\tat ") ? "error" : log.msg).collect(Collectors.toList());
            int drafts = messages.indexOf("loadPosterDraftInfoObservable is not null");
            return messages.contains("loadPosterDraftInfoObservable is null") || drafts >= 0 && messages.subList(drafts, messages.size())
                    .stream().anyMatch(message -> message.matches("error|loadPosterPublishInfoFromDiskObservable (is null|success.*)"));
        });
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
                && ((ImageElement) vm.getPoster().getFirstElementOfType(1)).getBitmap2() != null
                && !activity.findViewById(R.id.use_template_progress_container).isShown());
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
