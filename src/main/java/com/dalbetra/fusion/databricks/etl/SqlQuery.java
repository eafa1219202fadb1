package com.dalbetra.fusion.databricks.etl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Collection of SQL related helpers.
 */
public final class SqlQuery {
    /**
     * Codes stored in the tinyint storage_format column of _fusion_job_log. This map and
     * intToStorageFormat must stay exact inverses, or a format read back will not match the one
     * written.
     */
    private final static Map<String,Integer> storageFormatToInt = new HashMap<>();

    static {
        storageFormatToInt.put(StorageFormat.ORC,1);
        storageFormatToInt.put(StorageFormat.PARQUET,2);
    }

    private final static Map<Integer,String> intToStorageFormat = new HashMap<>();

    static {
        intToStorageFormat.put(1,StorageFormat.ORC);
        intToStorageFormat.put(2,StorageFormat.PARQUET);
    }

    private SqlQuery() {}

    /**
     * @param s
     * @return A double quoted string with backslashes and double quotes escaped.
     */
    public static String quote(final String s) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled again. For example, a"b\c becomes "a\"b\\c". A null argument becomes the literal
        // string "null".
        final String escaped = String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + escaped + "\"";
    }

    /**
     * Returns a SQL query which can be used to check if fusion job log record exists.
     * @param database
     * @param requestId
     * @param dataFile
     * @return sql query
     */
    public static String fusionJobLogExists(
            final String database, final String requestId, final String dataFile) {
        // Matches a row by either key, so a hit means the request id or the data file is already
        // logged.
        return new StringBuilder()
            .append("select request_id,data_file from ")
            .append(database).append(".")
            .append("_fusion_job_log")
            .append(" where request_id=")
            .append(quote(requestId))
            .append(" or data_file=")
            .append(quote(dataFile))
            .toString();
    }

    /**
     * Builds the value for the cols array<string> column.
     */
    static String getColumns(final String columns) {
        // "none", in any case, means no column list and stores SQL null.
        if (columns.equalsIgnoreCase("none")) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("array(");
        // Splits on bare commas with no trimming. For example, "a, b" gives array("a"," b"). A
        // null argument throws NullPointerException.
        sb.append(Arrays.stream(columns.split(","))
                .map(SqlQuery::quote)
                .collect(Collectors.joining(",")));
        sb.append(")");
        return sb.toString();
    }

    /**
     * An empty list stores SQL null rather than an empty array.
     */
    static String getPartitions(final List<Partition> partitions) {
        if (partitions.isEmpty()) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("array(");
        sb.append(
                partitions.stream().map(SqlQuery::getNamedStruct)
                        .collect(Collectors.joining(",")));
        sb.append(")");
        return sb.toString();
    }

    /**
     * The keys must match the field names of partition_specs in createFusionJobLogTable. Example:
     * named_struct("type","t","name","n","raw_value","v").
     */
    static String getNamedStruct(final Partition partition) {
        final StringBuilder sb = new StringBuilder();
        sb.append("named_struct(")
                .append(quote("type"))
                .append(",")
                .append(quote(partition.getType()))
                .append(",");
        sb.append(quote("name"))
                .append(",")
                .append(quote(partition.getName()));
        sb.append(",")
                .append(quote("raw_value"))
                .append(",")
                .append(quote(partition.getRawValue()))
                .append(")");
        return sb.toString();
    }

    static int getStorageFormat(final String storageFormat) {
        // An unknown format has no mapping, so unboxing the missing value throws
        // NullPointerException.
        return storageFormatToInt.get(storageFormat);
    }

    /**
     * @param storageFormat
     * @return String representing passed int value.
     */
    public static String getStorageFormat(final int storageFormat) {
        // Returns null for any code other than 1 or 2.
        return intToStorageFormat.get(storageFormat);
    }

    /**
     * @param databaseName
     * @return SQL query to create Fusion Job log table.
     */
    public static String createFusionJobLogTable(final String databaseName) {
        final StringBuilder sql = new StringBuilder();
        // The column order here fixes the positional order of values in insertFusionJobLog.
        sql.append("create table if not exists ")
                .append(databaseName).append(".")
                .append("_fusion_job_log")
                .append("(")
                .append("request_id string, table_name string, storage_format tinyint, ")
                .append("cols array<string>, partition_specs array<struct<type: string, name: string, raw_value: string>>, ")
                .append("data_file string) using delta partitioned by (table_name)");
        return sql.toString();
    }

    /**
     * @param databaseName
     * @return SQL query to create Fusion commit log table.
     */
    public static String createFusionCommitLogTable(final String databaseName) {
        final StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ")
                .append(databaseName).append(".")
                .append("_fusion_commit_log")
                .append("(")
                .append("request_id string, ")
                .append("result tinyint")
                .append(") using delta");
        return sql.toString();
    }

    /**
     * @param requestId
     * @param database
     * @param table
     * @param storageFormat
     * @param columns
     * @param partitions
     * @param dataFile
     * @return SQL query to insert passed data into <code>database</code>.<code>_fusion_job_log</code>
     */
    public static String insertFusionJobLog(final String requestId, final String database, final String table,
                                            final String storageFormat, final String columns, final List<Partition> partitions, final String dataFile) {
        final StringBuilder sb = new StringBuilder();
        sb.append("insert into ")
                .append(database).append(".")
                .append("_fusion_job_log").append(" values(");
        // Values are positional and must follow the column order request_id, table_name,
        // storage_format, cols, partition_specs, data_file.
        sb.append(quote(requestId)).append(",");
        sb.append(quote(table)).append(",");
        // The format code is written unquoted because the column is tinyint.
        sb.append(getStorageFormat(storageFormat)).append(",");
        sb.append(getColumns(columns)).append(",");
        sb.append(getPartitions(partitions)).append(",");
        sb.append(quote(dataFile));
        sb.append(")");
        return sb.toString();
    }

    /**
     * Inserts the request id into <code>database</code>.<code>_fusion_commit_log</code> indicating that replication was finished successfully.
     * @param database
     * @param requestId
     * @return SQL query.
     */
    public static String insertFusionCommitOk(final String database, final String requestId) {
        // 0 is the success code that getSuccessfulFusionJobs selects.
        return createFusionCommitLogInsert(database, requestId, 0);
    }

    /**
     * Inserts the request id into <code>database</code>.<code>_fusion_commit_log</code> indicating that there was an error during the replication.
     * @param database
     * @param requestId
     * @return SQL query.
     */
    public static String insertFusionCommitError(final String database, final String requestId) {
        // 1 is the error code that getFailedSparkJobs selects.
        return createFusionCommitLogInsert(database, requestId, 1);
    }

    private static String createFusionCommitLogInsert(
            final String database, final String requestId, final int result) {
        final StringBuilder sb = new StringBuilder();
        sb.append("insert into ")
                .append(database).append(".").append("_fusion_commit_log")
                .append(" values(");
        sb.append(quote(requestId)).append(",");
        sb.append(result);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns the SQL query that performs selection of failed replication requests from the commit log table.
     * @param database
     * @return SQL query.
     */
    public static String getFailedSparkJobs(final String database) {
        return "select request_id from " + database + "." + "_fusion_commit_log"
                + " where result=1";
    }

    /**
     * @param database
     * @param requestId
     * @return SQL query that has the data required to replicate a request with given id.
     */
    public static String getFailedSparkJob(final String database, final String requestId) {
        return "select * from " + database + "." + "_fusion_job_log"
                + " where request_id=" + quote(requestId);
    }

    /**
     * Removes the request id using SQL delete.
     * @param database
     * @param requestId
     * @return SQL query.
     */
    public static String removeFusionJobRequest(final String database, final String requestId) {
        return "delete from " + database + "." + "_fusion_job_log"
                + " where request_id=" + quote(requestId);
    }

    /**
     * Removes the request id using SQL delete.
     * @param database
     * @param requestId
     * @return SQL query.
     */
    public static String removeFusionCommitLog(final String database, final String requestId) {
        return "delete from " + database + "." + "_fusion_commit_log"
                + " where request_id=" + quote(requestId);
    }

    /**
     * @param database
     * @return SQL query that retrieves request ids of successful replications.
     */
    public static String getSuccessfulFusionJobs(final String database) {
        return "select request_id from " + database + "." + "_fusion_commit_log"
                + " where result=0";
    }

    /**
     * Generates the query to remove successful replication data from fusion job log table.
     * @param database
     * @param requestIds
     * @return SQL query.
     */
    public static String removeFusionJobRequests(
            final String database, final List<String> requestIds) {
        // Expects at least one id. With none, the clause renders as "in ()".
        final String requestIdsToRemove = requestIds.stream()
                .map(SqlQuery::quote).collect(Collectors.joining(","));
        return "delete from " + database + "." + "_fusion_job_log"
                + " where request_id in (" + requestIdsToRemove + ")";
    }

    /**
     * Removes the job logs using data files.
     * @param database
     * @param dataFiles
     * @return SQL query.
     */
    public static String removeFusionJobDatafiles(final String database, final List<String> dataFiles) {
        // Expects at least one data file. With none, the clause renders as "in ()".
        final String dataFilesToRemove = dataFiles.stream()
                .map(SqlQuery::quote).collect(Collectors.joining(","));
        return "delete from " + database + "." + "_fusion_job_log"
                + " where data_file in (" + dataFilesToRemove + ")";
    }

    /**
     * Removes the job logs using the table name.
     * @param database
     * @param table
     * @return SQL query.
     */
    public static String removeFusionJobDatafiles(final String database, final String table) {
        return "delete from " + database + "." + "_fusion_job_log"
                + " where table_name = " + SqlQuery.quote(table);
    }

    /**
     * Generates the query to remove successful replication data from fusion commit log table.
     * @param database Database is chosen.
     * @param requestIds Request ids to be removed.
     * @return SQL query.
     */
    public static String removeFusionCommitLogs(
            final String database, final List<String> requestIds) {
        // Expects at least one id. With none, the clause renders as "in ()".
        final String requestIdsToRemove = requestIds.stream()
                .map(SqlQuery::quote).collect(Collectors.joining(","));
        return "delete from " + database + "." + "_fusion_commit_log"
                + " where request_id in (" + requestIdsToRemove + ")";
    }

    /**
     * Sets given properties except ignored ones.
     * @param parametersToIgnore Keys of properties to be ignored.
     * @param parameters Properties holder.
     * @return SQL query which can be used to set given properties except the ignored ones.
     */
    public static String tblProperties(final Set<String> parametersToIgnore, final Map<String, String> parameters) {
        // Keys are collected into a set, so the order of pairs in the output can differ between
        // runs.
        final Set<String> relevantKeys = parameters.keySet().stream()
                .filter(k -> !parametersToIgnore.contains(k))
                .collect(Collectors.toSet());
        if (!relevantKeys.isEmpty()) {
            final List<String> kvPairs = relevantKeys.stream()
                    .map(k -> quote(k) + "=" + quote(parameters.get(k)))
                    .collect(Collectors.toList());
            final StringBuilder tblProperties = new StringBuilder();
            tblProperties.append("tblproperties (");
            tblProperties.append(kvPairs.stream().collect(Collectors.joining(",")));
            tblProperties.append(")");
            return tblProperties.toString();
        }
        // Returns null, not an empty clause, when every key is ignored or the map is empty.
        // Callers must check for this before appending.
        return null;
    }

    /**
     * @param keys Properties to be removed.
     * @return SQL query to remove properties.
     */
    public static String unsetTblProperties(final Set<String> keys) {
        // Only keys are listed, because removing properties needs no values. An empty set yields
        // "tblproperties ()".
        return "tblproperties ("
                + keys.stream().map(SqlQuery::quote).collect(Collectors.joining(","))
                + ")";
    }

    /**
     * @param database
     * @param table
     * @return SQL query to show tblproperties of <code>table</code>.
     */
    public static String showTblProperties(final String database, final String table) {
        return "show tblproperties " + database + "." + table;
    }

    /**
     * @param database
     * @param description Database description, if available.
     * @return SQL query to create a database <code>database</code>.
     */
    public static String createDatabase(final String database, final String description) {
        return createDatabase(database, description, null);
    }

    /**
     * @param database
     * @param description Database description, if available.
     * @param destination Target URI of database files.
     * @return SQL query to create a database <code>database</code>.
     */
    public static String createDatabase(final String database, final String description, final String destination) {
        final StringBuilder sql = new StringBuilder();
        sql.append("create database ").append(database);
        // A null, empty or whitespace-only description or destination leaves its clause out
        // entirely.
        if (!StringUtils.isBlank(description)) {
            sql.append(" comment ").append(quote(description));
        }
        if (!StringUtils.isBlank(destination)) {
            // The location uses a single-quoted literal, so it gets its own escaping instead of
            // quote(). For example, a'b becomes 'a\'b'.
            sql.append(" location '").append(escapeSingleQuoted(destination)).append("'");
        }
        return sql.toString();
    }

    private static String escapeSingleQuoted(final String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * @param database
     * @param table
     * @return SQL query to describe the table.
     */
    public static String describe(final String database, final String table) {
        return "describe " + database + "." + table;
    }
}
