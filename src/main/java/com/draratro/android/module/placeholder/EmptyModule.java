/*
 * Empty class with no fields or methods.
 */
package com.draratro.android.module.placeholder;

public class EmptyModule {
}
