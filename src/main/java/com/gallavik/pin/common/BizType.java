/*
 * Source-only annotation grouping four int constants, 1 to 4, that tag business object kinds.
 */
package com.gallavik.pin.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BizType {
    int PHOTO = 1;
    int TEMPLATE = 2;
    int BANNER = 3;
    int TAG = 4;
}
