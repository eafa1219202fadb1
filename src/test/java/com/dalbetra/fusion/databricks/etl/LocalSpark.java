package com.dalbetra.fusion.databricks.etl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Test helper: the local Spark session that the jobs get (settings from stubs/local-spark.properties)
 * and single data files as the replication service hands them in.
 */
final class LocalSpark {

    static final String ACCOUNT = "acct";
    static final String MOUNT = "data";

    private LocalSpark() {
    }

    static SparkSession spark() {
        // getOrCreate returns one session shared by all tests, so databases outlive a test; each
        // test starts with freshDatabase.
        return SparkSession.builder().getOrCreate();
    }

    static List<String> rows(String sql) {
        return rows(spark().sql(sql));
    }

    static List<String> rows(Dataset<Row> rows) {
        // Sorted so that assertions don't depend on the order of the collected partitions.
        return rows.collectAsList().stream().map(Row::toString).sorted().collect(Collectors.toList());
    }

    static void freshDatabase(String database) {
        // cascade also drops tables left behind by an earlier run.
        spark().sql("drop database if exists " + database + " cascade");
        spark().sql(SqlQuery.createDatabase(database, null));
    }

    /** Writes the rows of a query as one file of the given format, as one part file copied out of a Spark output folder. */
    static Path dataFile(String query, Map<String, Object> values, String format, Path dir) throws IOException {
        final Path out = dir.resolve("out");
        // coalesce(1) makes Spark write a single part file.
        spark().sql(query, values).coalesce(1).write().format(format).save(out.toString());
        // Spark names data files part-*; the folder also holds marker files such as _SUCCESS.
        final File part = out.toFile().listFiles((d, name) -> name.startsWith("part-"))[0];
        return Files.move(part.toPath(), dir.resolve("data." + format));
    }

    /** The 11 positional job arguments, in JobArguments order. */
    static String[] args(String dataLocation, String requestId, String database, String table, String partitions,
                         String dataFormat, String columnNames, String storageSystem) {
        // Account and mount are fixed, so every storage URI in the tests is built from acct and
        // data.
        return new String[]{ACCOUNT, "key", MOUNT, dataLocation, requestId, database, table, partitions, dataFormat,
                            columnNames, storageSystem};
    }
}
