// Stand-in for AndroidVideoCache (com.danikula:videocache, not served by a registry this build
// uses): a small HTTP proxy on 127.0.0.1. The first request for a url fetches it whole into the
// cache folder and serves it from there (with byte ranges); after that getProxyUrl hands out the
// cached file itself, so later plays read from disk.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";
    private static final String PROXY_HOST = "127.0.0.1";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File mCacheDir;
    private final ServerSocket mServerSocket;
    private final int mPort;
    private final ExecutorService mSocketProcessor = Executors.newFixedThreadPool(8);
    private final Map<String, Object> mUrlLocks = new HashMap<>();

    public HttpProxyCacheServer(Context context) {
        // Unlike the library's default, which puts its video-cache folder on external storage when
        // that is mounted, this stub always caches under the app's internal cache folder.
        mCacheDir = new File(context.getCacheDir(), "video-cache");
        mCacheDir.mkdirs();
        try {
            mServerSocket = new ServerSocket(0, 8, InetAddress.getByName(PROXY_HOST));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        mPort = mServerSocket.getLocalPort();
        Thread waitThread = new Thread(this::waitForRequests, "VideoCacheProxy:" + mPort);
        waitThread.setDaemon(true);
        waitThread.start();
    }

    /**
     * The cached file once the url has been fetched, the proxy address before that; urls that are
     * not http(s) come back unchanged.
     */
    public String getProxyUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        File cached = cacheFile(url);
        if (cached.exists()) {
            // The touch marks the file as recently used, but this stub never deletes from the
            // cache, whereas the library by default trims it to 512 MB, oldest files first.
            cached.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(cached).toString();
        }
        try {
            return "http://" + PROXY_HOST + ":" + mPort + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    private void waitForRequests() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                mSocketProcessor.submit(() -> processSocket(socket));
            } catch (IOException e) {
                if (!mServerSocket.isClosed()) {
                    Log.w(TAG, "accept failed", e);
                }
            }
        }
    }

    private void processSocket(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            String rangeHeader = null;
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    rangeHeader = line.substring(6).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || parts[1].length() < 2) {
                writeStatus(out, "400 Bad Request");
                return;
            }
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            File file;
            try {
                // The first request waits until the whole file is downloaded before any byte goes
                // out, whereas the library streams to the player while it is still caching.
                file = fetch(url);
            } catch (IOException e) {
                Log.w(TAG, "fetch failed: " + url, e);
                writeStatus(out, "502 Bad Gateway");
                return;
            }
            serveFile(out, file, url, rangeHeader, "HEAD".equals(parts[0]));
        } catch (IOException e) {
            Log.w(TAG, "proxy request failed", e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Fetches the url into the cache once; concurrent requests for the same url wait for it.
     */
    private File fetch(String url) throws IOException {
        Object lock;
        synchronized (mUrlLocks) {
            lock = mUrlLocks.get(url);
            if (lock == null) {
                lock = new Object();
                mUrlLocks.put(url, lock);
            }
        }
        synchronized (lock) {
            File file = cacheFile(url);
            if (file.exists()) {
                return file;
            }
            File temp = new File(file.getPath() + ".download");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                temp.delete();
                throw e;
            } finally {
                connection.disconnect();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("cannot move " + temp + " into the cache");
            }
            return file;
        }
    }

    private void serveFile(OutputStream out, File file, String url, String rangeHeader, boolean headOnly) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (rangeHeader != null) {
            Matcher m = RANGE.matcher(rangeHeader);
            if (m.matches()) {
                if (m.group(1).length() > 0) {
                    start = Long.parseLong(m.group(1));
                    if (m.group(2).length() > 0) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                } else if (m.group(2).length() > 0) {
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                }
                partial = true;
            }
        }
        if (partial && (start >= length || start > end)) {
            writeStatus(out, "416 Range Not Satisfiable");
            return;
        }
        StringBuilder head = new StringBuilder();
        head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        head.append("Content-Type: ").append(mimeType(url)).append("\r\n");
        head.append("Content-Length: ").append(end - start + 1).append("\r\n");
        if (partial) {
            head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!headOnly) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                byte[] buffer = new byte[8192];
                long remaining = end - start + 1;
                while (remaining > 0) {
                    int read = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        }
        out.flush();
    }

    private static void writeStatus(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * md5 of the url, plus its extension, as the library names its files.
     */
    private File cacheFile(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = md5(url);
        if (extension != null && extension.length() > 0 && extension.length() <= 4) {
            name = name + "." + extension;
        }
        return new File(mCacheDir, name);
    }

    private static String mimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return mime == null ? "application/octet-stream" : mime;
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
