/*
 * Checks that the proxy from ProxyCacheManager serves a URL first through a local HTTP address and
 * later points at the cached file. The image is downloaded directly as the reference. It is then
 * read once through the proxy URL, which fills the cache. A second lookup must give a file: URL
 * whose bytes match.
 */
package com.danikula.videocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.TestServer;
import com.gallavik.pin.common.cache.ProxyCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The video cache as the guide video and ad cards use it (ProxyCacheManager), against the replacement server. */
@RunWith(AppTestRunner.class)
public class HttpProxyCacheServerTest {

    @Test
    public void secondRequestIsServedFromDisk() throws Exception {
        String url = TestServer.start() + "gen/img/320x240/3949ab-c5cae9.jpg";
        byte[] original = read(url);
        HttpProxyCacheServer proxy = ProxyCacheManager.getInstance().getProxy();

        String first = proxy.getProxyUrl(url);
        assertTrue(first, first.startsWith("http://127.0.0.1:"));
        // Reading the full response through the proxy is what writes the complete copy to disk
        // before the second lookup.
        assertArrayEquals(original, read(first));

        String second = proxy.getProxyUrl(url);
        assertTrue(second, second.startsWith("file:"));
        // The file URI is turned into a path so the cached file can be read straight from disk.
        assertArrayEquals(original, Files.readAllBytes(new File(Uri.parse(second).getPath()).toPath()));
    }

    /**
     * Reads the whole response body, and try-with-resources closes the stream.
     */
    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
