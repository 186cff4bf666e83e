/*
 * Samples image loads and reports their timings or failures as stat events. A load is tracked only
 * if startRecord picks it at random. The intermediate callbacks stamp times on the record keyed by
 * the original url, and recordSuccess or recordFailure removes that record and sends the event.
 * Calls for a url that was not sampled, or that has already finished, find no record and do
 * nothing.
 */
package com.draratro.android.download.glide;

import android.os.SystemClock;
import android.text.TextUtils;

import com.weltezo.android.polo.InitConfigData;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 负责把图片加载耗时上报、图片加载失败上报
 */
public class ImagePerfMonitor {

    public static ImagePerfMonitor getInstance() {
        return Holder.INSTANCE;
    }

    private final Random random = new Random();

    /**
     * Keyed by the caller's url, so starting the same url again replaces the earlier record.
     */
    private Map<String, PerfRecord> records = new ConcurrentHashMap<>();

    private ImagePerfMonitor() {
    }

    public void startRecord(String url, String biz) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(biz)) {
            return;
        }

        InitConfigData configData = AppContext.getInitConfig();
        if (configData == null) {
            return;
        }

        // 随机取样
        if (random.nextInt(configData.imgPerfFreq) == configData.imgPerfFreq - 1) {
            PerfRecord perf = new PerfRecord();
            perf.url = url;
            perf.biz = biz;
            // elapsedRealtime is monotonic, so the differences stay valid across wall-clock
            // changes.
            perf.startTime = SystemClock.elapsedRealtime();
            records.put(url, perf);
        } else {
            AppLogger.debug("skip img perf stat, url:%s, biz:%s", url, biz);
        }
    }

    public void setRequestUrl(String url, String reqUrl) {
        if (url == null) {
            return;
        }
        PerfRecord perf = records.get(url);
        if (perf == null) {
            return;
        }
        perf.reqUrl = reqUrl;
        perf.loadStartTime = SystemClock.elapsedRealtime();
    }

    public void markNewConnection(String url) {
        if (url == null) {
            return;
        }
        PerfRecord perf = records.get(url);
        if (perf == null) {
            return;
        }
        perf.newConnection = true;
    }

    public void markResponseStart(String url) {
        if (url == null) {
            return;
        }
        PerfRecord perf = records.get(url);
        if (perf == null) {
            return;
        }
        perf.respStartTime = SystemClock.elapsedRealtime();
    }

    public void markResponseEnd(String url) {
        if (url == null) {
            return;
        }
        PerfRecord perf = records.get(url);
        if (perf == null) {
            return;
        }
        perf.respEndTime = SystemClock.elapsedRealtime();
    }

    public void setSize(String url, long size) {
        if (url == null) {
            return;
        }
        PerfRecord perf = records.get(url);
        if (perf == null) {
            return;
        }
        // The download end is stamped when the size becomes known, not in recordSuccess.
        perf.loadEndTime = SystemClock.elapsedRealtime();
        perf.size = size;
    }

    public void recordSuccess(String url) {
        if (url == null) {
            return;
        }
        // Removing the record makes reporting one-shot: a second success or failure call for the
        // same url finds nothing.
        PerfRecord perf = records.remove(url);
        if (perf == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();

        // 从开始加载到发起请求的耗时
        long loadDelay = 0L;
        // Stays 0 when setRequestUrl never ran for this record.
        if (perf.loadStartTime > 0) {
            loadDelay = perf.loadStartTime - perf.startTime;
        }

        // 从开始请求到收到第一包耗时
        long respStartTs = 0;
        // Computed as respEndTime minus respStartTime: a start of 1000 and an end of 1250 give
        // 250. It is 0 when the end mark is missing or is not after the start.
        if (perf.respEndTime > 0 && perf.respEndTime > perf.respStartTime) {
            respStartTs = perf.respEndTime - perf.respStartTime;
        }

        // 总下载耗时
        long loadTs = 0;
        // Needs a request url and an end stamp; for example, loadStart 2000 and loadEnd 2600 give
        // 600.
        if (!TextUtils.isEmpty(perf.reqUrl) && perf.loadEndTime > 0) {
            loadTs = perf.loadEndTime - perf.loadStartTime;
        }

        // 从开始加载到成功的总耗时
        long ts = now - perf.startTime;

        StatUtil.newEvent("all_page", "img_suc")
                .putString("url", perf.url)
                .putString("img_biz", perf.biz)
                .putLong("load_delay", loadDelay)
                .putBoolean("new_conn", perf.newConnection)
                .putLong("resp_start_ts", respStartTs)
                .putLong("load_ts", loadTs)
                .putLong("ts", ts)
                .putLong("size", perf.size)
                .send();

        // Size is shown in KB by dividing bytes by 1024, so 51200 bytes prints 50.00KB.
        AppLogger.info("biz:%s, 请求延迟:%d, " + "新连接:%s, " + "首包:%dms, 下载总耗时:%dms, 总耗时:%dms, 文件size:%.2fKB, reqUrl:%s",
                perf.biz, loadDelay, perf.newConnection ? "yes" : "no", respStartTs, loadTs, ts, perf.size / 1024f, perf.reqUrl);
    }

    public void recordFailure(String url, String reason) {
        if (url == null) {
            return;
        }
        PerfRecord perf = records.remove(url);
        if (perf == null) {
            return;
        }
        StatUtil.newEvent("all_page", "img_failed")
                .putString("url", perf.url)
                .putString("img_biz", perf.biz)
                .putString("failed_reason", reason)
                .send();
        // The log prints reqUrl, which is null if the failure came before setRequestUrl.
        AppLogger.error("imgFailed, biz:%s, url:%s, failedReason:%s", perf.biz, perf.reqUrl, reason);
    }

    private static class PerfRecord {

        private String url, reqUrl, biz;

        private long startTime, loadStartTime, respStartTime, respEndTime, loadEndTime;

        private boolean newConnection;

        private long size;
    }

    private static class Holder {
        /**
         * Holder idiom: the instance is created when getInstance first touches this class.
         */
        private static ImagePerfMonitor INSTANCE = new ImagePerfMonitor();
    }
}
