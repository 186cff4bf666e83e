/*
 * Collects a url and save path and turns them into an unstarted DownloadTask. with and from call
 * create, and the builder's other path setters all call setSavePath.
 */
package com.draratro.android.download;

/**
 * Builds a file download: {@code Downloader.create(url).setSavePath(path).build()} gives the
 * {@link DownloadTask}, which takes its listener and is started.
 */
public class Downloader {

    private Downloader() {
    }

    public static Builder create(String url) {
        return new Builder(url);
    }

    public static Builder with(String url) {
        return create(url);
    }

    public static Builder from(String url) {
        return create(url);
    }

    public static class Builder {
        private final String mUrl;
        /**
         * May stay null. build still succeeds, and the task then reports a failure when it runs.
         */
        private String mSavePath;

        Builder(String url) {
            mUrl = url;
        }

        public Builder setSavePath(String savePath) {
            mSavePath = savePath;
            return this;
        }

        public Builder savePath(String savePath) {
            return setSavePath(savePath);
        }

        public Builder filePath(String savePath) {
            return setSavePath(savePath);
        }

        public Builder setSaveFilePath(String savePath) {
            return setSavePath(savePath);
        }

        public DownloadTask build() {
            // Each call makes a new task, so building twice gives two independent downloads with
            // the same key.
            return new DownloadTask(mUrl, mSavePath);
        }

        public DownloadTask create() {
            return build();
        }
    }
}
