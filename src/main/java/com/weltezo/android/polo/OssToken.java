package com.weltezo.android.polo;

/**
 * Temporary (STS) credentials for uploads to the object storage, with where to upload.
 */
public class OssToken {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    /**
     * Expiry time of the credentials, ISO 8601 (e.g. 2020-05-01T10:00:00Z).
     */
    public String expiration;
    /**
     * Storage endpoint the client uploads to.
     */
    public String endpoint;
    public String bucketName;
    /**
     * Base URL under which an uploaded object key can be fetched back.
     */
    public String domain;

    @Override
    public String toString() {
        return "OssToken{" +
                "endpoint='" + endpoint + '\'' +
                ", bucketName='" + bucketName + '\'' +
                ", domain='" + domain + '\'' +
                ", expiration='" + expiration + '\'' +
                '}';
    }
}
