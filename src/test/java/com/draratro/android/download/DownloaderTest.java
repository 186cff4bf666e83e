/*
 * Fetches template resource packages through TemplateDownload and checks success and failure
 * outcomes. The download helper starts one download, records the outcome and the last progress
 * from its listener into a two-slot array, and waits until an outcome arrives. The tests then
 * check readiness and the resource path through ResourceManager. One test downloads template 2 as
 * the server describes it; the other builds templates with a wrong md5 or a missing URL.
 */
package com.draratro.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.TestServer;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.element.TemplateDownload;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A template package as the editor fetches it: Downloader gets the zip from the replacement server,
 * FileUtils checks its md5 and unpacks it.
 */
@RunWith(AppTestRunner.class)
public class DownloaderTest {

    @Test
    public void templatePackageIsFetchedCheckedAndUnpacked() throws Exception {
        Template template = ApiManager.getInstance().getApiService().getTemplateDetail(2).blockingFirst().data;
        Object[] out = download(template);
        // The success callback must hand back the same template, and the last progress reported
        // must be exactly 100.
        assertEquals(template, out[0]);
        assertEquals(100f, (Float) out[1], 0f);
        assertTrue(ResourceManager.isResourceReady(template));
        File meta = new File(ResourceManager.getResourcePath(template), "meta.json");
        // meta.json from the unpacked package must equal the template's meta field, which shows
        // the zip was unpacked where ResourceManager looks.
        assertEquals(template.meta, new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
    }

    /** A package whose md5 differs, and a url the server does not have, both end in failure with nothing kept. */
    @Test
    public void badPackageAndMissingUrlFail() throws Exception {
        Template template = ApiManager.getInstance().getApiService().getTemplateDetail(2).blockingFirst().data;
        // Only the md5 differs from the real package, so the failure can come only from the
        // checksum check.
        Template wrongMd5 = fake(9001, template.resUrl, "0123456789abcdef0123456789abcdef");
        Throwable e = (Throwable) download(wrongMd5)[0];
        assertTrue(e.getMessage(), e.getMessage().contains("md5 verify failure"));
        // A failed check must leave no resource directory behind.
        assertFalse(new File(ResourceManager.getResourcePath(wrongMd5)).exists());

        // Keeps the real md5, so the failure comes from the 404 alone.
        Template missing = fake(9002, TestServer.start() + "res/template/none.zip", template.resMd5);
        e = (Throwable) download(missing)[0];
        assertTrue(e.getMessage(), e.getMessage().contains("HTTP 404"));
        assertFalse(new File(ResourceManager.getResourcePath(missing)).exists());
    }

    /**
     * Only the id, URL and md5 are set; every other Template field stays at its default.
     */
    private static Template fake(int id, String url, String md5) {
        Template t = new Template();
        t.templateId = id;
        t.resUrl = url;
        t.resMd5 = md5;
        return t;
    }

    /** {outcome (the template or the error), last progress} */
    private static Object[] download(Template template) throws InterruptedException {
        // Slot 0 is set by whichever of success or failure fires. Since the wait polls slot 0
        // only, slot 1 holds the last progress seen by then, and stays null if none was reported.
        Object[] out = new Object[2];
        TemplateDownload download = new TemplateDownload(template);
        download.setListener(new AbsResourceDownload.IDownloadListener<Template>() {
            @Override
            public void onDownloadSuccess(Template resource) {
                out[0] = resource;
            }

            @Override
            public void onDownloadFailed(Template resource, Throwable e) {
                out[0] = e;
            }

            @Override
            public void onProgress(Template resource, float progress) {
                out[1] = progress;
            }
        });
        download.start();
        Ui.waitFor("download ends", () -> out[0] != null);
        return out;
    }
}
