/*
 * Loads one ORC or parquet data file into an existing catalog table and records the outcome. main
 * skips the job when the fusionJobLogExists query for the request ID and location returns any row.
 * Otherwise doEtl logs the job, reads the file, renames ORC columns, appends partition values as
 * literal columns and inserts through a temporary view. A commit-OK or commit-error row is then
 * written, and the source file is deleted only after success.
 */
package com.dalbetra.fusion.databricks.etl;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dalbetra.fusion.databricks.etl.JobUtil.delete;
import static com.dalbetra.fusion.databricks.etl.JobUtil.getDecodedStorageSystemLocation;
import static com.dalbetra.fusion.databricks.etl.JobUtil.logJobDetails;
import static com.dalbetra.fusion.databricks.etl.JobUtil.setStorageConfiguration;
import static com.dalbetra.fusion.databricks.etl.SqlQuery.fusionJobLogExists;
import static com.dalbetra.fusion.databricks.etl.SqlQuery.insertFusionCommitError;
import static com.dalbetra.fusion.databricks.etl.SqlQuery.insertFusionCommitOk;
import static com.dalbetra.fusion.databricks.etl.SqlQuery.insertFusionJobLog;
import static java.util.Arrays.stream;
import static java.util.Collections.emptyList;
import static java.util.UUID.randomUUID;
import static java.util.stream.Collectors.toList;
import static org.apache.spark.sql.functions.lit;

public final class DataTransformer {

    private static final Logger log = LoggerFactory.getLogger(DataTransformer.class);

    public static void main(String[] args) {
        //bootstrap
        final Instant start = Instant.now();
        final JobArguments jobArgs = new JobArguments(args).invoke();
        final SparkSession spark = SparkSession.builder().appName("dalbetra-transformer").getOrCreate();
        try {
            final String dataLocation = getDecodedStorageSystemLocation(jobArgs.getMount(), jobArgs.getAccountId(),
                                                                        jobArgs.getDataLocation(), jobArgs.getStorageSystem());
            logJobDetails(log, jobArgs, dataLocation);
            setStorageConfiguration(spark, jobArgs);
            // An already processed request returns without a commit row, without deleting the file
            // and without the timing log.
            if (requestOrDataFileAlreadyProcessed(spark, jobArgs, dataLocation)) {
                return;
            }

            doEtl(jobArgs, dataLocation, spark);

            // Because this is inside the try, a failure writing the OK row also leads to the error
            // row being written.
            spark.sql(insertFusionCommitOk(jobArgs.getDatabase(), jobArgs.getRequestId()));
        } catch (Exception e) {
            spark.sql(insertFusionCommitError(jobArgs.getDatabase(), jobArgs.getRequestId()));
            throw new EtlTransformException(jobArgs.getRequestId(), e);
        }

        try {
            // Deletion uses the raw data location non-recursively, so Hadoop refuses a non-empty
            // directory. A failed delete leaves the commit-OK row in place.
            delete(spark, jobArgs);
        } catch (IOException e) {
            throw new EtlTransformException(e);
        }

        log.info("Took {}(ms)", Duration.between(start, Instant.now()).toMillis());
    }

    private static boolean requestOrDataFileAlreadyProcessed(SparkSession spark, JobArguments jobArgs, String dataLocation) {
        return spark.sql(fusionJobLogExists(jobArgs.getDatabase(), jobArgs.getRequestId(), dataLocation))
                .count() > 0;
    }

    private static void doEtl(JobArguments args, String dataLocation, SparkSession spark) {
        final List<Partition> partitionInformation = getPartitions(args.getPartitions());
        // The job log row is written before any data is read, so it remains even when the read or
        // the insert later fails.
        spark.sql(insertFusionJobLog(args.getRequestId(), args.getDatabase(),
                                     args.getTable(), args.getDataFormat(), args.getColumnNames(), partitionInformation, dataLocation));

        final boolean isOrc = StorageFormat.ORC.equalsIgnoreCase(args.getDataFormat());
        log.info("Reading, Format, {}, Location, {}", args.getDataFormat(), dataLocation);
        Dataset<Row> df = isOrc
                ? spark.read().orc(dataLocation)
                : spark.read().parquet(dataLocation);
        // count() runs a full Spark job over the file just to log the row count.
        log.info("Data file entails {} rows", df.count());
        if (isOrc) {
            df = getDataframeWithCorrectColumnNames(df, args.getColumnNames().split(","));
            log.info("Transformed ORC column names, {}", Arrays.toString(df.columns()));
        }

        log.info("Partitions: {}", partitionInformation);
        for (Partition pi : partitionInformation) {
            log.info("Adding partition column: {}, value: {}", pi.getName(), pi.getRawValue());
            // Each partition becomes a constant column appended after the data columns. INSERT
            // INTO ... SELECT * matches columns by position, so partitions must be given in the
            // table's partition column order.
            df = df.withColumn(pi.getName(), lit(getTypedValue(pi)));
        }
        log.info("Dataframe columns: {}", Arrays.toString(df.columns()));

        // Hyphens are replaced with underscores because they are not allowed in an unquoted view
        // name.
        String tempViewName = randomUUID().toString().replace('-', '_');
        try {
            df.createOrReplaceTempView(tempViewName);

            String sql = getInsert(args.getDatabase(), args.getTable(), tempViewName);
            log.info("Executing: {}", sql);
            spark.sql(sql);
        } finally {
            log.info("Dropping temporary view, {}", tempViewName);
            // The view is dropped in finally, so it is removed even when the insert throws.
            spark.catalog().dropTempView(tempViewName);
        }
    }

    /**
     * Renames column i to requiredColumnNames[i], reading the current names again on each pass.
     * Fewer names than columns throws ArrayIndexOutOfBoundsException, and extra names are ignored.
     * For example, columns (_col0, _col1) with names (id, name) become (id, name).
     */
    static Dataset<Row> getDataframeWithCorrectColumnNames(Dataset<Row> df, String[] requiredColumnNames) {
        for (int i = 0; i < df.columns().length; i++) {
            df = df.withColumnRenamed(df.columns()[i], requiredColumnNames[i]);
        }
        return df;
    }

    private static List<Partition> getPartitions(String partitions) {
        // The literal "none" means no partitions. Otherwise entries are split on commas, so
        // "(int;year;2020),(string;region;eu)" gives two partitions and a comma inside one entry
        // would split it.
        if ("none".equals(partitions)) {
            return emptyList();
        } else {
            return stream(partitions.split(","))
                    .map(Partition::decode)
                    .collect(toList());
        }
    }

    private static String getInsert(String database, String table, String tempViewName) {
        final StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(database).append('.').append(table);
        sb.append(" select * from ").append(tempViewName);
        return sb.toString();
    }

    private static Object getTypedValue(Partition partition) {
        return SparkDataTypes.toTypedValue(partition.getType(), partition.getRawValue());
    }

}
