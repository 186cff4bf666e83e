/*
 * Times the phases of one OkHttp call and logs them when the call ends. Each callback stores
 * SystemClock.elapsedRealtime in a field; callEnd or callFailed records the end time and error,
 * then logTiming builds one line with the outcome, total time, DNS and connect times, the request
 * and response phases on success, and the request URL. Successful calls log at info level and
 * failed ones at error level.
 */
package com.draratro.android.download;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import com.draratro.android.log.AppLogger;

public class TimingEventListener extends EventListener {
    /**
     * All times are milliseconds from elapsedRealtime, which keeps counting during sleep and does
     * not jump with wall-clock changes; zero means the event has not happened. Fields are not
     * reset, so a later call on the same instance overwrites only the phases it reaches.
     */
    private long callStartTime;
    private long dnsStartTime;
    private long dnsEndTime;
    private long connectStartTime;
    private long connectEndTime;
    private long requestHeaderStartTime;
    private long requestHeaderEndTime;
    private long requestBodyStartTime;
    private long requestBodyEndTime;
    private long responseHeaderStartTime;
    private long responseHeaderEndTime;
    private long responseBodyStartTime;
    private long responseBodyEndTime;
    private long callEndTime;

    private Throwable callError;
    private Throwable connectError;

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        callStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        dnsStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        dnsEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        connectStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        connectEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        // The connect end is stamped on failure too, so the log shows how long the failed attempt
        // took next to its error.
        connectEndTime = SystemClock.elapsedRealtime();
        connectError = ioe;
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        requestHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        requestHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        requestBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        requestBodyEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        responseHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        responseHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        responseBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        responseBodyEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        callEndTime = SystemClock.elapsedRealtime();
        // logTiming runs only from callEnd and callFailed, after the final timestamp is set.
        logTiming(call, true);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        callEndTime = SystemClock.elapsedRealtime();
        // Stored before logTiming so the outcome label can compare it with connectError.
        callError = ioe;
        logTiming(call, false);
    }

    private void logTiming(Call call, boolean success) {
        StringBuilder sb = new StringBuilder();
        sb.append("call ");
        // On failure, if the call failed with the very exception from connectFailed the label is
        // plain "failed", since the connect section below prints that error; otherwise the call
        // error is described, or "unknown" if none was recorded.
        if (success) {
            sb.append("succ");
        } else if (callError == connectError) {
            sb.append("failed");
        } else {
            sb.append(callError != null ? describeError(callError) : "unknown");
        }

        // The total is printed only when the start was recorded and the end is strictly later:
        // start 1000 and end 1350 give "total ts:350ms", while equal times print nothing.
        if (callStartTime > 0 && callEndTime > callStartTime) {
            sb.append(",");
            sb.append("total ts:").append(callEndTime - callStartTime).append("ms");
        }
        sb.append("; ");

        if (dnsStartTime > 0 && dnsEndTime > dnsStartTime) {
            sb.append("dns ts:").append(dnsEndTime - dnsStartTime).append("ms");
            sb.append("; ");
        }

        // When connectError is set, its description is placed before the connect time, as "connect
        // " plus class and message, then ", connect ts:80ms".
        if (connectStartTime > 0 && connectEndTime > connectStartTime) {
            if (connectError != null) {
                sb.append("connect ").append(describeError(connectError)).append(", ");
            }
            sb.append("connect ts:").append(connectEndTime - connectStartTime).append("ms");
            sb.append("; ");
        }

        // Request and response phases are reported only for successful calls; a failed call's line
        // stops after the connect section.
        if (success) {
            if (requestHeaderStartTime > 0 && requestHeaderEndTime > requestHeaderStartTime) {
                sb.append("requestHeader ts:")
                        .append(requestHeaderEndTime - requestHeaderStartTime)
                        .append("ms");
                sb.append("; ");
            }

            if (requestBodyStartTime > 0 && requestBodyEndTime > requestBodyStartTime) {
                sb.append("requestBody ts:")
                        .append(requestBodyEndTime - requestBodyStartTime)
                        .append("ms");
                sb.append("; ");
            }

            if (responseHeaderEndTime > 0 && responseHeaderEndTime > responseHeaderStartTime) {
                sb.append("responseHeader ts:")
                        .append(responseHeaderEndTime - responseHeaderStartTime)
                        .append("ms");
                sb.append("; ");
            }

            if (responseBodyStartTime > 0 && responseBodyEndTime > responseBodyStartTime) {
                sb.append("responseBody ts:")
                        .append(responseBodyEndTime - responseBodyStartTime)
                        .append("ms");
                sb.append("; ");
            }
        }

        // The URL goes last, followed by a closing "; ".
        if (call != null && call.request() != null) {
            sb.append(call.request().url());
        }

        sb.append("; ");

        if(success){
            AppLogger.info(sb.toString());
        }else{
            AppLogger.error(sb.toString());
        }
    }

    /**
     * Produces "SimpleName|message"; a null message appears as the text null through string
     * concatenation.
     */
    private String describeError(Throwable t) {
        if (t == null) {
            return "";
        }
        return t.getClass().getSimpleName() + '|' + t.getMessage();
    }
}
