/*
 * Runs OSS uploads on RxJava's io scheduler: startUpload marks an OSSUploadInfo pending, and
 * doUpload gets a cached or fresh STS token and a client for its endpoint, then moves the info
 * into the running map together with its SDK task. Progress and results are posted through
 * AppContext.post to OssListenerRegistry. The pending set and running map share the
 * mRunningUploads monitor, while token and client state use the instance monitor. Infos are keyed
 * by identity, since OSSUploadInfo does not override equals or hashCode.
 */
package com.weltezo.android.manager.oss;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.weltezo.android.polo.OssToken;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Uploads files to OSS with the STS token of getStsToken (which also names endpoint, bucket and
 * the domain the objects are served from). Results go to OssListenerRegistry on the main thread.
 */
public class OssUploadManager {

    /**
     * A token this close to its expiration is fetched again
     */
    private static final long TOKEN_REFRESH_MARGIN = 5 * 60 * 1000L;

    /**
     * Double-checked singleton; volatile publishes the fully built instance.
     */
    private static volatile OssUploadManager sInstance;

    /**
     * Read and replaced only under the instance monitor.
     */
    private OssToken mToken;
    /**
     * Epoch millis; 0 when unparsable, which forces a refetch on the next getValidToken.
     */
    private long mTokenExpiration;
    /**
     * Reused while the token's endpoint equals mClientEndpoint.
     */
    private OSSClient mClient;
    private String mClientEndpoint;

    /**
     * Uploads waiting for the token / client
     */
    private final Set<OSSUploadInfo> mPendingUploads = new HashSet<>();
    /**
     * Uploads handed to the SDK
     */
    private final Map<OSSUploadInfo, OSSAsyncTask<PutObjectResult>> mRunningUploads = new HashMap<>();

    public static OssUploadManager getInstance() {
        if (sInstance == null) {
            synchronized (OssUploadManager.class) {
                if (sInstance == null) {
                    sInstance = new OssUploadManager();
                }
            }
        }
        return sInstance;
    }

    private OssUploadManager() {
    }

    /**
     * Starts the upload of info.localFilePath to info.objectKey in the background.
     */
    public void startUpload(final OSSUploadInfo info) {
        if (info == null) {
            return;
        }
        // Uses the same monitor as the running map, so the move from pending to running in
        // doUpload is atomic.
        synchronized (mRunningUploads) {
            mPendingUploads.add(info);
        }
        // The token fetch blocks, so setup runs on the io scheduler rather than the caller's
        // thread.
        Schedulers.io().scheduleDirect(() -> doUpload(info));
    }

    /**
     * Uploads a file under "file/<name>" (debug page).
     */
    public void uploadFile(String localFilePath) {
        OSSUploadInfo info = new OSSUploadInfo(localFilePath);
        info.objectKey = "file/" + new File(localFilePath).getName();
        startUpload(info);
    }

    /**
     * Cancels one upload. A running request ends in onFailure with a cancelled ClientException.
     */
    public void removeUpload(OSSUploadInfo info) {
        if (info == null) {
            return;
        }
        OSSAsyncTask<PutObjectResult> task;
        // A still-pending info makes doUpload return early; a running one yields its task.
        synchronized (mRunningUploads) {
            mPendingUploads.remove(info);
            task = mRunningUploads.remove(info);
        }
        // Cancelled after the lock is released, so the lock is not held while the SDK cancels and
        // its failure callback takes the lock.
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Cancels every upload started with this tag.
     */
    public void cancelUploads(String uploadTag) {
        if (TextUtils.isEmpty(uploadTag)) {
            return;
        }
        List<OSSUploadInfo> infos = new ArrayList<>();
        // Matches are cancelled after the loops, since removeUpload removes from these collections
        // and would break their iteration.
        synchronized (mRunningUploads) {
            for (OSSUploadInfo info : mPendingUploads) {
                if (uploadTag.equals(info.uploadTag)) {
                    infos.add(info);
                }
            }
            for (OSSUploadInfo info : mRunningUploads.keySet()) {
                if (uploadTag.equals(info.uploadTag)) {
                    infos.add(info);
                }
            }
        }
        for (OSSUploadInfo info : infos) {
            removeUpload(info);
        }
    }

    /**
     * Fetches a fresh token now and keeps it (debug page).
     */
    public void cacheTestToken() {
        Schedulers.io().scheduleDirect(() -> {
            try {
                synchronized (OssUploadManager.this) {
                    mToken = null;
                }
                OssToken token = getValidToken();
                AppLogger.info("cacheTestToken: %s", token);
            } catch (Exception e) {
                AppLogger.error("cacheTestToken failed: %s", e.getMessage());
            }
        });
    }

    private void doUpload(final OSSUploadInfo info) {
        final OssToken token;
        final OSSClient client;
        try {
            // Both methods lock the instance in turn, so concurrent uploads wait on one fetch and
            // then normally find the new token cached.
            token = getValidToken();
            client = getClient(token);
        } catch (Exception e) {
            AppLogger.error("oss token failed: %s", e.getMessage());
            // The info leaves the pending set without a per-file onFailure; only state listeners
            // learn of the failure.
            synchronized (mRunningUploads) {
                mPendingUploads.remove(info);
            }
            final OSSException exception = new OSSException("get sts token failed", e);
            AppContext.post(() -> OssListenerRegistry.getInstance().notifyStateFailure(exception));
            return;
        }

        // Held across asyncPutObject and the put, so a completion callback on another thread
        // cannot remove the entry before it exists.
        synchronized (mRunningUploads) {
            // cancelled while waiting for the token
            if (!mPendingUploads.remove(info)) {
                return;
            }
            // The bucket comes from this token, while the client was chosen by endpoint alone.
            PutObjectRequest request = new PutObjectRequest(token.bucketName, info.objectKey, info.localFilePath);
            if (!TextUtils.isEmpty(info.contentMd5)) {
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentMD5(info.contentMd5);
                request.setMetadata(metadata);
            }
            request.setProgressCallback((putRequest, currentSize, totalSize) ->
                    AppContext.post(() -> OssListenerRegistry.getInstance().notifyProgress(info, currentSize, totalSize)));
            OSSAsyncTask<PutObjectResult> task = client.asyncPutObject(request,
                    new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                        @Override
                        public void onSuccess(PutObjectRequest putRequest, PutObjectResult result) {
                            // Removed before notifying, so a listener that calls removeUpload
                            // finds nothing left to cancel.
                            synchronized (mRunningUploads) {
                                mRunningUploads.remove(info);
                            }
                            info.url = buildUrl(token, info.objectKey);
                            AppLogger.info("oss upload success: %s", info.url);
                            AppContext.post(() -> OssListenerRegistry.getInstance().notifySuccess(info));
                        }

                        @Override
                        public void onFailure(PutObjectRequest putRequest, ClientException clientException,
                                              ServiceException serviceException) {
                            synchronized (mRunningUploads) {
                                mRunningUploads.remove(info);
                            }
                            // The client error wins when both are set; with neither, the message
                            // is "upload failed" and the cause is null.
                            Exception cause = clientException != null ? clientException : serviceException;
                            final OSSException exception = new OSSException(
                                    cause == null ? "upload failed" : cause.getMessage(), cause);
                            AppContext.post(() -> OssListenerRegistry.getInstance().notifyFailure(info, exception));
                        }
                    });
            mRunningUploads.put(info, task);
        }
    }

    /**
     * The object's address: the token's domain + key, or path style on the endpoint
     */
    private static String buildUrl(OssToken token, String objectKey) {
        // Example: domain d/ or d with key k both give d/k.
        if (!TextUtils.isEmpty(token.domain)) {
            return token.domain.endsWith("/") ? token.domain + objectKey : token.domain + "/" + objectKey;
        }
        // Path-style fallback: endpoint e, bucket b and key k give e/b/k.
        return token.endpoint + "/" + token.bucketName + "/" + objectKey;
    }

    private synchronized OssToken getValidToken() throws OSSException {
        // Reused only while more than TOKEN_REFRESH_MARGIN (300000 ms) remains: with 4 minutes
        // left the token is fetched again, and an expiration of 0 always fails this test.
        if (mToken != null && mTokenExpiration - System.currentTimeMillis() > TOKEN_REFRESH_MARGIN) {
            return mToken;
        }
        // Blocks until the first response while holding the instance lock, so other token and
        // client calls wait.
        Response<OssToken> response = ApiManager.getInstance().getApiService().getStsToken().blockingFirst();
        // A null, non-OK or data-less response leaves mToken as it was and throws; with a null
        // response the message has nothing after the colon.
        if (response == null || !response.isOK() || response.data == null) {
            throw new OSSException("getStsToken failed: " + (response == null ? "" : response.fullErrorMsg()));
        }
        mToken = response.data;
        mTokenExpiration = parseExpiration(mToken.expiration);
        return mToken;
    }

    private synchronized OSSClient getClient(OssToken token) {
        // Built on first use and rebuilt whenever the token names a different endpoint.
        if (mClient == null || !TextUtils.equals(mClientEndpoint, token.endpoint)) {
            OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
                @Override
                public OSSFederationToken getFederationToken() throws ClientException {
                    try {
                        // The SDK fetches credentials through this provider, so it gets the cached
                        // token or, near expiry, a new one; a fetch failure becomes a
                        // ClientException.
                        OssToken validToken = getValidToken();
                        return new OSSFederationToken(validToken.accessKeyId, validToken.accessKeySecret,
                                validToken.securityToken, validToken.expiration);
                    } catch (OSSException e) {
                        throw new ClientException(e);
                    }
                }
            };
            mClient = new OSSClient(AppContext.getContext(), token.endpoint, credentialProvider,
                    new ClientConfiguration());
            mClientEndpoint = token.endpoint;
        }
        return mClient;
    }

    /**
     * ISO 8601 in UTC, e.g. 2020-05-01T10:00:00Z; 0 when unreadable (the token is fetched again
     * next time)
     */
    private static long parseExpiration(String expiration) {
        if (TextUtils.isEmpty(expiration)) {
            return 0;
        }
        try {
            // The pattern stops at seconds; parse reads from the start and ignores trailing text
            // such as Z, and the UTC zone supplies the offset.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Any parse failure returns 0, which costs only an extra token fetch.
            return format.parse(expiration).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
