/*
 * Element holding child elements and a text rule; the copy constructor copies textRule through
 * TextRule's copy constructor and each child through its copy(), and always leaves children a
 * non-null list, empty when the source is null.
 */
package com.evroza.android.poster.model;

import java.util.ArrayList;
import java.util.List;

public class GroupData extends ElementData {
    /** 内部子元素列表 */
    public List<ElementData> children;
    /** 文字元素规则 */
    public TextRule textRule;

    public GroupData() {
    }

    public GroupData(GroupData source) {
        super(source);
        if (source != null && source.textRule != null) {
            this.textRule = new TextRule(source.textRule);
        }
        this.children = new ArrayList<>();
        if (source != null && source.children != null) {
            for (ElementData subData : source.children) {
                this.children.add(subData.copy());
            }
        }
    }
}
