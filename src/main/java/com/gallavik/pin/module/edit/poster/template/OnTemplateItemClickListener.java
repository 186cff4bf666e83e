/*
 * Callback for a template picked from a category list.
 */
package com.gallavik.pin.module.edit.poster.template;

import com.gallavik.pin.module.edit.poster.pojo.Template;

public interface OnTemplateItemClickListener {
    void onItemClick(Template template);
}
