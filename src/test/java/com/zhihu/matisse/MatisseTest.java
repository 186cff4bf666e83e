/*
 * Drives the gallery picker end to end under Robolectric. A PNG is written to app storage and
 * registered in an in-memory MediaStore, and the picker is opened with the intent the poster
 * shortcut starts. Tapping the one real photo must then start the poster editor with that photo's
 * path and content uri. addPhoto registers MediaProvider before the picker runs, so the picker's
 * image queries see the row inserted here. find and shows walk the view tree depth-first to tell
 * that photo's cell from cells showing the sample tag.
 */
package com.zhihu.matisse;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.edit.poster.PosterEditActivity;
import com.weltezo.android.util.ActivityNavigator;
import com.zhihu.matisse.internal.ui.widget.MediaGrid;
import com.zhihu.matisse.ui.TdMatisseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Random;

/** The gallery picker as the home's "make a poster" opens it (ActivityNavigator.startPosterEdit). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MatisseTest {

    @Test
    public void tappedPhotoFromMediaStoreGoesToTheEditor() throws Exception {
        Ui.host();
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getExternalFilesDir(null), "DCIM/IMG_0001.png");
        Uri uri = addPhoto(photo);

        // A bare activity stands in for the home screen. Robolectric records the intent that
        // startPosterEdit starts instead of opening it, and the next line takes that intent to
        // build the picker.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.startPosterEdit(home, null, "home", "tab_poster");
        Intent pick = Shadows.shadowOf(home).getNextStartedActivity();
        TdMatisseActivity picker = Robolectric.buildActivity(TdMatisseActivity.class, pick).setup().get();
        String sampleTag = app.getString(R.string.matisse_sample_tag);
        MediaGrid[] cell = new MediaGrid[1];
        // The one-slot array lets the lambda hand out the cell it found; waitFor polls until find
        // returns a non-null cell.
        Ui.waitFor("the photo shows in the grid", () -> (cell[0] = find(picker.getWindow().getDecorView(), sampleTag)) != null);
        cell[0].getChildAt(0).performClick();

        Intent editor = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(PosterEditActivity.class.getName(), editor.getComponent().getClassName());
        // The path is the _data value addPhoto stored and the uri is what its insert returned,
        // each as a one-element list, so a second selected picture would fail both checks.
        assertEquals(Collections.singletonList(photo.getPath()), editor.getStringArrayListExtra("arg_pic_paths"));
        assertEquals(Collections.singletonList(uri), editor.getParcelableArrayListExtra("arg_pic_uris"));
    }

    /** Writes a 200 x 200 picture to the file and puts it in the device's MediaStore (set up here). */
    public static Uri addPhoto(File photo) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the fake provider under the media authority, so the insert below and later
        // queries through that authority reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        photo.getParentFile().mkdirs();
        int[] noise = new int[200 * 200];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            // The seeded Random gives the same picture on each run. OR-ing 0xff000000 sets the
            // alpha byte so every pixel is opaque, e.g. a nextInt of 0x00123456 becomes
            // 0xff123456.
            noise[i] = random.nextInt() | 0xff000000;
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(noise, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, photo.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, photo.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.SIZE, photo.length());
        values.put(MediaStore.Images.Media.BUCKET_ID, "1");
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "DCIM");
        // The result is the images uri with the new row id appended; the first insert into a fresh
        // table ends in /1.
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The cell of the device's one picture: the cells of the sample pictures show the sample tag. */
    public static MediaGrid find(View view, String sampleTag) {
        // A cell counts only when it is shown and no shown TextView inside it reads the sample
        // tag. The first such cell in depth-first child order wins, and null means none is on
        // screen yet.
        if (view instanceof MediaGrid && view.isShown() && !shows(view, sampleTag)) {
            return (MediaGrid) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MediaGrid found = find(((ViewGroup) view).getChildAt(i), sampleTag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The device's MediaStore (the host has none): pictures in one table, one row per content uri. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so the table lives only as long as this
            // provider instance.
            mDb = SQLiteDatabase.create(null);
            // The column names are the values of the MediaStore column constants addPhoto fills
            // in, so each inserted value lands in its own column.
            mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
                    + " _size INTEGER, _data TEXT, bucket_id TEXT, bucket_display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = uri.getLastPathSegment();
            // A uri ending in a numeric id, such as .../media/1, is answered with that one row,
            // and the caller's selection and arguments are dropped. The collection uri ends in
            // media and keeps them.
            if (TextUtils.isDigitsOnly(id)) {
                selection = "_id=?";
                args = new String[]{id};
            }
            return mDb.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
            // number is appended to the request uri as is.
            return ContentUris.withAppendedId(uri, mDb.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
