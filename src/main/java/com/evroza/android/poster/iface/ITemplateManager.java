package com.evroza.android.poster.iface;

import com.evroza.android.poster.model.TemplateData;

import io.reactivex.e;

public interface ITemplateManager {
    /**
     * Loads template data by its long ID, wrapped in an e.
     */
    e<TemplateData> getTemplateData(long templateId);
}
