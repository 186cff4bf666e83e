/*
 * Loads poster data from a JSON file with Gson and turns it, or loose element JSON, into Poster
 * and PosterElement objects through ElementCreator. A loader is obtained from create so that its
 * Context is set before any build or create call uses it. loadPosterData reads the file through
 * readStream and parses a PosterData. buildPoster sorts the sprites by z-order, makes the
 * container and Poster, then creates and attaches the elements. Most failures are printed and
 * turned into a null result; the build and create paths also send them to the poster's exception
 * reporter.
 */
package com.evroza.android.poster;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.PosterData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * create poster from json data
 *
 */
public class PosterLoader {

    private Context context;

    public static PosterLoader create(Context context) {
        PosterLoader loader = new PosterLoader();
        loader.context = context;
        return loader;
    }

    /**
     * Returns null on any failure, such as a missing file or JSON that Gson cannot map, so callers
     * must check the result before building.
     */
    public PosterData loadPosterData(String posterDataPath) {
        PosterData posterData;
        InputStream inputStream = null;
        try {
            File file = new File(posterDataPath);
            inputStream = new FileInputStream(file);
            String s_json = readStream(inputStream);
            //解析load的json
            posterData = new Gson().fromJson(s_json, PosterData.class);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }finally {
            // The finally block closes the file stream on both the success and the failure path;
            // errors while closing are ignored so they cannot replace the parsed result.
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return posterData;
    }

    /**
     * Reads line by line and appends '\n' after each line, so "\r\n" endings become '\n' and the
     * text always ends with a newline. If a read fails, the text read so far is returned.
     */
    private String readStream(InputStream is) {
        BufferedReader bufferedReader = null;
        StringBuilder sb = new StringBuilder();
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                sb.append(str).append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when posterData is null or when any step throws; the failure is also sent to
     * the poster's exception reporter.
     */
    public Poster buildPoster(PosterData posterData, IResPackage resPackage, int width) {
        if(posterData == null) {
            return null;
        }

        try {
        // Sorts the sprites in place before the copy is made, so both the copy and the original
        // keep z-order.
        ElementData.sortByZOrder(posterData.sprites);

        ParentFrameLayout container = Poster.createContainer(context);
        Poster poster = new Poster(posterData.copy(), posterData, container);
        // The resource package and layout width are set before the elements are created and
        // attached, so the new elements are built against a poster that already has them.
        poster.setResPackage(resPackage);
        poster.updateLayoutWidth(width);

        ElementCreator.forContext(context).createElementsAndAttach(poster, poster, poster.getData().sprites, resPackage);

        return poster;
        } catch (Throwable t) {
            t.printStackTrace();
            Poster.getExceptionReporter().reportNormalException(t);
            return null;
        }
    }

    /**
     * Accepts either a JSON array of elements or a single element object. If parsing as a list
     * throws, the text is parsed again as one ElementData and wrapped in a one-item list.
     */
    private List<ElementData> parseElements(String elementDataJsonStr) {
        Gson gson = new Gson();
        List<ElementData> datas;
        try {
            Type type = new TypeToken<List<ElementData>>() {
            }.getType();
            datas = gson.fromJson(elementDataJsonStr, type);


        } catch (Throwable t) {
            t.printStackTrace();
            Poster.getExceptionReporter().reportNormalException(t);
            ElementData data = gson.fromJson(elementDataJsonStr, ElementData.class);
            datas = new ArrayList<>();
            datas.add(data);
        }
        return datas;
    }

    /**
     * Each parsed element is stamped with sentenceId and the list is sorted by z-order before
     * creation. Returns null if any step throws.
     */
    public List<PosterElement> createElements(Poster poster, int sentenceId, String elementDataJsonStr, IResPackage resPackage) {
        try {
            List<ElementData> datas = parseElements(elementDataJsonStr);
            for(ElementData e : datas) {
                e.sentenceId = sentenceId;
            }
            ElementData.sortByZOrder(datas);
            return ElementCreator.forContext(context).createElements(poster, poster, datas, resPackage);
        } catch (Throwable t) {
            t.printStackTrace();
            Poster.getExceptionReporter().reportNormalException(t);
        }

        return null;
    }

    public PosterElement createElement(Poster poster, ElementData elementData, IResPackage resPackage) {
        ArrayList<ElementData> elementDatas = new ArrayList<>();
        elementDatas.add(elementData);
        List<PosterElement> elements = ElementCreator.forContext(context).createElements(poster, poster, elementDatas, resPackage);
        // Returns the first created element, or null when the creator returns no list.
        return elements != null ? elements.get(0) : null;
    }

}
