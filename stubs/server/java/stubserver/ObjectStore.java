// Stand-in replacement for the S3 object store that the app's MyAmazonS3 uploads to
// (PUT /s3/{bucket}/{key} only); used by the tests and by the README's run command. Kept in memory.
package stubserver;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore {
    private final Map<String, byte[]> objects = new HashMap<>();

    public synchronized void put(String bucket, String key, byte[] data) {
        objects.put(bucket + "/" + key, data.clone());
    }

    /** The stored bytes, or null when nothing was stored under that bucket and key. */
    public synchronized byte[] get(String bucket, String key) {
        byte[] data = objects.get(bucket + "/" + key);
        return data == null ? null : data.clone();
    }
}
