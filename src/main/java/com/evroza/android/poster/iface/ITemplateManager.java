package com.evroza.android.poster.iface;

import com.evroza.android.poster.model.TemplateData;

import io.reactivex.Observable;

public interface ITemplateManager {
    /**
     * Loads template data by its long ID, wrapped in an Observable.
     */
    Observable<TemplateData> getTemplateData(long templateId);
}
