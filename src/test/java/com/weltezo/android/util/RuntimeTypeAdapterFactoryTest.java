/*
 * Fetches template 4's meta from the API, appends a sprite of type 77, writes it to the app's
 * files directory and loads it through PosterLoader. It checks that each sprite, group children
 * included, comes back as its subclass, that the unknown type becomes ElementData.UnknownData with
 * its common fields kept, and that Gson writes the loaded poster back with the type and the
 * group's children intact.
 */
package com.weltezo.android.util;

import static org.junit.Assert.assertEquals;

import com.draratro.android.http.ApiManager;
import com.evroza.android.poster.PosterLoader;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.GroupData;
import com.evroza.android.poster.model.ImageData;
import com.evroza.android.poster.model.PosterData;
import com.evroza.android.poster.model.StickerData;
import com.evroza.android.poster.model.TextData;
import com.gallavik.pin.AppTestRunner;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Poster meta read as the editor reads it: ElementData's registration picks each element's class by "type". */
@RunWith(AppTestRunner.class)
public class RuntimeTypeAdapterFactoryTest {

    @Test
    public void posterElementsTakeTheirSubtypeAndUnknownTypesAreKept() throws Exception {
        // template 4: image, group of two texts, sticker; plus an element of a type this version does not know
        JsonObject meta = JsonParser.parseString(
                ApiManager.getInstance().getApiService().getTemplateDetail(4).blockingFirst().data.meta).getAsJsonObject();
        // Type 77 is one the registration does not handle, so it takes the fallback; its x of 0.5
        // is checked below to show common fields survive.
        meta.getAsJsonArray("sprites").add(JsonParser.parseString("{\"id\":9,\"type\":77,\"x\":0.5,\"zIndex\":9,\"video\":{\"url\":\"v\"}}"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "meta.json");
        Files.write(file.toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));

        // Loading from a file path follows the same route through PosterLoader as the editor.
        PosterData poster = PosterLoader.create(RuntimeEnvironment.getApplication()).loadPosterData(file.getPath());
        assertEquals(ImageData.class, poster.sprites.get(0).getClass());
        // Sprite order follows the meta: image at 0, group at 1, sticker at 2, then the appended
        // element at 3.
        GroupData group = (GroupData) poster.sprites.get(1);
        assertEquals(TextData.class, group.children.get(0).getClass());
        assertEquals(TextData.class, group.children.get(1).getClass());
        assertEquals(StickerData.class, poster.sprites.get(2).getClass());
        ElementData unknown = poster.sprites.get(3);
        assertEquals(ElementData.UnknownData.class, unknown.getClass());
        assertEquals(77, unknown.type);
        // A delta of 0 works because 0.5 is exact in float.
        assertEquals(0.5f, unknown.x, 0f);

        // A plain Gson writes the loaded poster back; the unknown element must keep type 77 and
        // the group its two children.
        JsonObject written = JsonParser.parseString(new Gson().toJson(poster)).getAsJsonObject();
        JsonObject sprite = written.getAsJsonArray("sprites").get(3).getAsJsonObject();
        assertEquals(77, sprite.get("type").getAsInt());
        assertEquals(2, written.getAsJsonArray("sprites").get(1).getAsJsonObject().getAsJsonArray("children").size());
    }
}
