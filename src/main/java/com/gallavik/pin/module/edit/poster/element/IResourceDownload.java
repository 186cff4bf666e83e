/*
 * The steps of a resource download: fetch, unzip, check the md5, store the record, and decide
 * whether an update is needed.
 */
package com.gallavik.pin.module.edit.poster.element;

import androidx.annotation.NonNull;

import java.io.File;

public interface IResourceDownload<T extends IResource> {

    void download(@NonNull String downloadUrl);

    int unzip(File src, File target);

    boolean verify(File file, @NonNull String target);

    void persist(T resource);

    boolean canUpdate(T resource);
}
