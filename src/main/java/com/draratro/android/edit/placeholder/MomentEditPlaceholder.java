/*
 * Declares an empty class with no fields or methods.
 */
package com.draratro.android.edit.placeholder;

public class MomentEditPlaceholder {
}
