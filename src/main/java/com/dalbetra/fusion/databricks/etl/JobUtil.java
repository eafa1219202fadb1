/*
 * Storage helpers shared by the Spark jobs for Azure (abfss) and S3.
 * getDecodedStorageSystemLocation turns the mount, account and relative data location into a full
 * URI for reading. setStorageConfiguration puts credentials into both the Spark session and its
 * Hadoop configuration. delete resolves a path against a file system built from that Hadoop
 * configuration, so setStorageConfiguration must run before delete. getPath strips a URI back to
 * its path.
 */
package com.dalbetra.fusion.databricks.etl;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;

public final class JobUtil {

    private static final String ABFS_PREFIX = "abfs://";
    private static final String ABFSS_PREFIX = "abfss://";
    private static final String FILE_PREFIX = "file:";
    private static final String S3_PREFIX = "s3://";
    private static final String S3A_PREFIX = "s3a://";

    private JobUtil() {
    }

    /**
     * Keys go into both the session conf and the shared Hadoop configuration; getFileSystem reads
     * only the latter, so delete depends on the Hadoop entries. For S3, the account ID is used as
     * the access key ID.
     */
    static void setStorageConfiguration(SparkSession spark, JobArguments args) {
        if (args.isAzure()) {
            final String accountIdKey = "fs.azure.account.key." + args.getAccountId() + ".dfs.core.windows.net";
            spark.conf().set(accountIdKey, args.getAccessKey());
            spark.sparkContext().hadoopConfiguration().set(accountIdKey, args.getAccessKey());
        } else if (args.isS3()) {
            final String awsAccessKeyId = "fs.s3n.awsAccessKeyId";
            final String awsSecretAccessKey = "fs.s3n.awsSecretAccessKey";
            spark.conf().set(awsAccessKeyId, args.getAccountId());
            spark.conf().set(awsSecretAccessKey, args.getAccessKey());
            spark.sparkContext().hadoopConfiguration().set(awsAccessKeyId, args.getAccountId());
            spark.sparkContext().hadoopConfiguration().set(awsSecretAccessKey, args.getAccessKey());
        } else {
            throw new IllegalArgumentException("Unknown storage system " + args.getStorageSystem());
        }
    }

    private static FileSystem getFileSystem(SparkSession spark, JobArguments args) throws IOException {
        if (args.isAzure()) {
            final Configuration cfg = new Configuration(spark.sparkContext().hadoopConfiguration());
            cfg.set(
                    "fs.defaultFS",
                    ABFSS_PREFIX + args.getMount() + '@' + args.getAccountId() + ".dfs.core.windows.net/");
            return FileSystem.get(cfg);
        } else if (args.isS3()) {
            return FileSystem.get(URI.create("s3n://" + args.getMount()),
                                  spark.sparkContext().hadoopConfiguration());
        } else {
            throw new IllegalArgumentException("Unknown storage system " + args.getStorageSystem());
        }
    }

    static boolean delete(SparkSession spark, JobArguments jobArgs, String path, boolean recursive)
            throws IOException {
        // The path is decoded first, and a path without a scheme resolves against the file system
        // chosen from the mount. The result is FileSystem.delete's, which is false when nothing
        // was deleted.
        String actualPath = ParametersEncoding.decode(path);
        return getFileSystem(spark, jobArgs).delete(new Path(actualPath), recursive);
    }

    static boolean delete(SparkSession spark, JobArguments jobArgs) throws IOException {
        // Deletes the job's own data location without recursion.
        return delete(spark, jobArgs, jobArgs.getDataLocation(), false);
    }

    static String getAzureDataLocation(String fileSystem, String account, String explicitPathToDataFile) {
        final StringBuilder sb = new StringBuilder();
        sb.append(ABFSS_PREFIX);
        sb.append(fileSystem).append('@').append(account);
        sb.append(".dfs.core.windows.net").append(explicitPathToDataFile);
        return sb.toString();
    }

    static String getS3DataLocation(String bucket, String explicitPathToDataFile) {
        return S3A_PREFIX + bucket + explicitPathToDataFile;
    }

    public static String getPath(String uri) {
        if (StringUtils.startsWith(uri, FILE_PREFIX)) {
            return StringUtils.removeStart(uri, FILE_PREFIX);
        }

        if (StringUtils.startsWith(uri, ABFS_PREFIX) || StringUtils.startsWith(uri, ABFSS_PREFIX)) {
            final String finalPart = "dfs.core.windows.net";
            if (uri.contains(finalPart)) {
                final int i = StringUtils.indexOf(uri, finalPart);
                return uri.substring(i + finalPart.length());
            }
            return uri;
        }

        if (StringUtils.startsWith(uri, S3_PREFIX) || StringUtils.startsWith(uri, S3A_PREFIX)) {
            uri = StringUtils.removeStart(uri, S3_PREFIX);
            uri = StringUtils.removeStart(uri, S3A_PREFIX);
            if (uri.contains("/")) {
                return uri.substring(StringUtils.indexOf(uri, "/"));
            }
            return uri;
        }
        return uri;
    }

    /**
     * The whole URI is decoded after it is built. An unknown storage system throws
     * IllegalArgumentException, and a null one throws NullPointerException.
     */
    public static String getDecodedStorageSystemLocation(String mount, String accountId, String dataLocation, String storageSystem) {
        final String hostedDataLocation;
        if (storageSystem.equals(StorageSystem.AZURE)) {
            hostedDataLocation = getAzureDataLocation(mount, accountId, dataLocation);
        } else if (storageSystem.equals(StorageSystem.S3)) {
            hostedDataLocation = getS3DataLocation(mount, dataLocation);
        } else {
            throw new IllegalArgumentException("Unknown storage system " + storageSystem);
        }
        return ParametersEncoding.decode(hostedDataLocation);
    }

    static void logJobDetails(Logger log, JobArguments jobArgs, String dataLocation) {
        // The access key is logged as "****" rather than its value.
        log.info("Storage Account ID, {}, Access key, {}, File System/Bucket, {}. Request ID, {}, " +
                         "Database, {}, Table, {}, Partitions, {}, Data Location, {}, Hosted Data " +
                         "Location, {}",
                 jobArgs.getAccountId(), "****", jobArgs.getMount(),
                 jobArgs.getRequestId(), jobArgs.getDatabase(), jobArgs.getTable(),
                 jobArgs.getPartitions(), jobArgs.getDataLocation(), dataLocation);
    }
}
