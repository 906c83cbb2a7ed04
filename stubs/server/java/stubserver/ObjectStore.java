// Stand-in replacement for the S3 object store that the app's MyAmazonS3 uploads to
// (PUT / GET /s3/{bucket}/{key}); used by the tests and by the README's run command. Kept in memory.
package stubserver;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore {
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();

    public synchronized void put(String bucket, String key, byte[] data, String contentType) {
        objects.put(bucket + "/" + key, data.clone());
        types.put(bucket + "/" + key, contentType == null ? "application/octet-stream" : contentType);
    }

    /** The stored bytes, or null when nothing was stored under that bucket and key. */
    public synchronized byte[] get(String bucket, String key) {
        byte[] data = objects.get(bucket + "/" + key);
        return data == null ? null : data.clone();
    }

    public synchronized String contentType(String bucket, String key) {
        return types.get(bucket + "/" + key);
    }
}
