/*
 * A downloadable resource: its id, md5, type, download URL and local file name.
 */
package com.gallavik.pin.module.edit.poster.element;

public interface IResource {

    long id();

    String md5();

    @ResType
    String type();

    String downloadUrl();

    String fileName();
}
