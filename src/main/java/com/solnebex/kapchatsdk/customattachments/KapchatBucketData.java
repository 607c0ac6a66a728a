package com.solnebex.kapchatsdk.customattachments;

/**
 * One gallery bucket: its name and the path of its cover image.
 */
public class KapchatBucketData {
    public String bucketName;
    public String bucketImage;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketImage() {
        return bucketImage;
    }

    public void setBucketImage(String bucketImage) {
        this.bucketImage = bucketImage;
    }
}
