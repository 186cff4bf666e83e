/*
 * Exposes a text rule's suggested text count and style mode.
 */
package com.evroza.android.poster;

public interface ITextRule {

    int suggestTextNum();

    int styleMode();
}
