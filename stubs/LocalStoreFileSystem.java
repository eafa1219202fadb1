/*
 * Stand-in for ADLS Gen2 (abfss://) and S3 (s3a://, s3n://), which cannot be had here: a Hadoop
 * FileSystem that keeps the URI's scheme://authority (container@account or bucket) and stores the
 * path on the local disk. Registered for those schemes in stubs/local-spark.properties.
 */

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.RawLocalFileSystem;

/**
 * Files land on local disk, not remote storage.
 */
public class LocalStoreFileSystem extends RawLocalFileSystem {

    private URI uri;

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        uri = URI.create(name.getScheme() + "://" + name.getAuthority());
        super.initialize(name, conf);
    }

    @Override
    public URI getUri() {
        return uri == null ? super.getUri() : uri;
    }
}
