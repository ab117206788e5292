package com.ksyun.family.transfer;

/**
 * Where and how to PUT one upload: the storage host, the object's key, the date that was signed
 * and the signature.
 */
public class UploadSignature {

    private String host;
    private String objectKey;
    private String date;
    private String signature;

    public UploadSignature(String host, String objectKey, String date, String signature) {
        this.host = host;
        // UploadTask puts the "/" between host and key itself.
        this.objectKey = objectKey != null && objectKey.startsWith("/") ? objectKey.substring(1) : objectKey;
        this.date = date;
        this.signature = signature;
    }

    public String getHost() {
        return host;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getDate() {
        return date;
    }

    public String getSignature() {
        return signature;
    }
}
