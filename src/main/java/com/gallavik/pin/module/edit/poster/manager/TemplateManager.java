/*
 * Finds poster templates in ResourceManager's stored "template" list. It also keeps a
 * most-recent-first list of at most ten recently used templates as JSON in shared preferences,
 * under the "template" store and the "recent_used_template_list" key. addRecentTemplate reads that
 * list through loadRecentTemplates, edits it and writes it back under the same store and key.
 */
package com.gallavik.pin.module.edit.poster.manager;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.evroza.android.poster.iface.ITemplateManager;
import com.evroza.android.poster.model.TemplateData;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TemplateManager implements ITemplateManager {
    private TemplateManager() {

    }

    private static class TemplateManagerHolder {
        private static TemplateManager instance = new TemplateManager();
    }

    public static TemplateManager getInstance() {
        return TemplateManagerHolder.instance;
    }

    /**
     * Returns a File only when one exists at ResourceManager's path for the id; otherwise it
     * returns null.
     */
    public File getTemplateFile(int templateId) {
        String path = ResourceManager.getFilePath("template", templateId);
        if (FileUtils.exists(path)) {
            return new File(path);
        }
        return null;
    }

    @Override
    public Observable<TemplateData> getTemplateData(long templateId) {
        List<Template> data = ResourceManager.loadResources("template", Template.class);
        boolean found = false;
        for (Template template: data) {
            if (template.templateId == templateId) {
                found = true;
                break;
            }
        }
        if (found) {
            return Observable.create(new ObservableOnSubscribe<TemplateData>() {
                @Override
                public void subscribe(ObservableEmitter<TemplateData> emitter) throws Exception {

                }
            });
        }
        return null;
    }

    public List<Template> loadRecentTemplates() {
        List<Template> data;
        // The default "{}" is a JSON object, not an array, so when nothing is stored the parse
        // into a List throws and the catch returns an empty list.
        String json = SpUtils.getString(AppContext.getContext(), "template",
                "recent_used_template_list", "{}");

        if (!TextUtils.isEmpty(json)) {
            try {
                data = GsonListStore.gson.fromJson(json,
                        new TypeToken<List<Template>>() {}.getType());
            } catch (Exception e) {
                data = new ArrayList<>();
            }
        } else {
            data = new ArrayList<>();
        }
        return data;
    }

    /**
     * Removes null entries and any entry with the same templateId, then drops entries from the end
     * until fewer than ten remain, then puts the new template first. The list therefore holds at
     * most ten templates with no duplicate ids: ten stored [A..J] plus K gives [K, A..I], and
     * adding C to [A, B, C] gives [C, A, B].
     */
    public void addRecentTemplate(Template template) {
        if (template == null) {
            return;
        }
        try {
            List<Template> templates = loadRecentTemplates();
            Iterator<Template> iterator = templates.iterator();
            while (iterator.hasNext()) {
                Template temp = iterator.next();
                if (temp == null || temp.templateId == template.templateId) {
                    iterator.remove();
                }
            }
            while (templates.size() >= 10) {
                templates.remove(templates.size() - 1);
            }
            templates.add(0, template);
            SpUtils.putString(AppContext.getContext(), "template", "recent_used_template_list",
                    GsonListStore.gson.toJson(templates));
        } catch (Exception e) {
            // Any failure is logged and not thrown; if it happens before putString, the stored
            // list stays as it was.
            AppLogger.error(Log.getStackTraceString(e));
        }
    }

}
