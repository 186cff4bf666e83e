package com.draratro.android.download.glide;

import com.bumptech.glide.Glide;
import com.draratro.android.app.AppContext;
import com.draratro.android.download.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A download that goes through Glide's disk cache (images preloaded for later display): Glide
 * fetches the url into its cache, the cached file is copied to the task's file.
 */
public class GlideDownloadTask extends DownloadTask {

    public GlideDownloadTask(String url, String filePath, int type) {
        super(url, filePath);
        setType(type);
    }

    @Override
    protected void fetch(File file) throws IOException {
        File cached;
        try {
            cached = Glide.with(AppContext.getContext()).downloadOnly().load(getUrl()).submit().get();
        } catch (Exception e) {
            throw new IOException("glide download failed: " + getUrl(), e);
        }
        if (cached == null) {
            throw new IOException("glide download failed: " + getUrl());
        }
        long total = cached.length();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(cached); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
            }
        }
        notifyProgress(total > 0 ? done * 100f / total : 100f);
    }
}
