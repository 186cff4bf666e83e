/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.gallavik.pin.module.edit.poster;

public class PosterStub {
}
