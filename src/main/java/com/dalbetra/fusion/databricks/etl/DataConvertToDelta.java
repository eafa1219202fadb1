/*
 * Rewrites each table of one catalog database, except those whose names start with "_fusion", as a
 * Delta table stored under the job's data location. main resolves the hosted location and
 * credentials from the job arguments. doConvertToDelta then walks the tables one by one. For each
 * ORC-backed table, it first copies the data as parquet into a "<table>_delta" directory under the
 * catalog's column names. That directory is then turned into Delta with CONVERT TO DELTA, and the
 * catalog entry is dropped and recreated on it.
 */
package com.dalbetra.fusion.databricks.etl;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.AnalysisException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalog.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dalbetra.fusion.databricks.etl.JobUtil.delete;
import static com.dalbetra.fusion.databricks.etl.JobUtil.getDecodedStorageSystemLocation;
import static com.dalbetra.fusion.databricks.etl.JobUtil.logJobDetails;
import static com.dalbetra.fusion.databricks.etl.JobUtil.setStorageConfiguration;
import static com.dalbetra.fusion.databricks.etl.SqlQuery.describe;

public final class DataConvertToDelta {

    private static final Logger log = LoggerFactory.getLogger(DataConvertToDelta.class);

    /**
     * Any exception inside the try, checked or not, is rethrown as the unchecked
     * EtlTransformException so the driver fails. Argument parsing and session creation sit outside
     * the try. The elapsed time is logged only when every table has converted.
     */
    public static void main(String[] args) {
        //bootstrap
        final Instant start = Instant.now();
        final JobArguments jobArgs = new JobArguments(args).invoke();
        final SparkSession spark = SparkSession.builder().appName("dalbetra-converter").getOrCreate();
        try {
            final String dataLocation = getDecodedStorageSystemLocation(jobArgs.getMount(), jobArgs.getAccountId(),
                                                                        jobArgs.getDataLocation(), jobArgs.getStorageSystem());
            logJobDetails(log, jobArgs, dataLocation);
            setStorageConfiguration(spark, jobArgs);

            doConvertToDelta(dataLocation, spark, jobArgs);
        } catch (Exception e) {
            throw new EtlTransformException(e);
        }
        log.info("Took {}(ms)", Duration.between(start, Instant.now()).toMillis());
    }

    /**
     * Tables are processed in catalog order, and the first failure ends the loop. Earlier tables
     * stay converted and later ones are left untouched.
     */
    private static void doConvertToDelta(String dataLocation, SparkSession spark, JobArguments jobArgs) throws AnalysisException, IOException {
        String dbName = jobArgs.getDatabase();
        final Dataset<Table> tablesForDatabase = spark.catalog().listTables(dbName);

        //For each table, convert its data to Delta
        for (Table table : tablesForDatabase.collectAsList()) {

            if (!(table.name().startsWith("_fusion"))) {

                String tableDeltaLocation = dataLocation + '/' + table.name() + "_delta";
                String tableOrcLocation = dataLocation + '/' + table.name() + "_orc";

                //get this table's partitions
                List<String[]> partitionColumns = getPartitionColumns(dbName, spark, table);

                //create temp-delta from orc. If orc.
                if (isOrc(dbName, table.name(), spark)) {
                    Dataset<Row> orcData = spark.read().orc(tableOrcLocation);
                    if (orcData != null) {
                        String[] columnNames = getColumnNames(spark, dbName, table.name());
                        log.info("Correct column names, {}", Arrays.asList(columnNames));

                        // Catalog names replace the ORC file's column names by position, so the
                        // file's column order must match the table's describe order.
                        orcData = DataTransformer.getDataframeWithCorrectColumnNames(orcData, columnNames);
                        // Parquet is written because CONVERT TO DELTA below works on a parquet
                        // path, in the partition directories that its PARTITIONED BY declares.
                        // The write uses the default save mode, so it fails if the "_delta"
                        // directory already exists.
                        orcData
                            .write()
                            .partitionBy(partitionColumns.stream().map(column -> column[0]).toArray(String[]::new))
                            .parquet(tableDeltaLocation);
                        // The raw data location is used because JobUtil.delete decodes it and
                        // resolves it against a file system rooted at the mount, not the hosted
                        // URI built above. The ORC directory is removed recursively once the
                        // parquet copy is written.
                        String simplePath = jobArgs.getDataLocation() + '/' + table.name() + "_orc";
                        delete(spark, jobArgs, simplePath, true);
                    }
                }

                // For tables that are not ORC nothing is written first, so parquet files must
                // already exist in the "_delta" directory for the conversion to find.
                String convertTableSql = getConvertStatement(tableDeltaLocation, partitionColumns);
                log.info("Executing: {}", convertTableSql);
                spark.sql(convertTableSql);

                //Drop
                String dropTableSql = "DROP TABLE " + dbName + '.' + table.name();
                log.info("Executing: {}", dropTableSql);
                // The drop runs only after CONVERT TO DELTA succeeded, because a failing spark.sql
                // call throws and skips it. Between the drop and the create, the table is absent
                // from the catalog.
                spark.sql(dropTableSql);

                //Recreate
                String createTableSql = "CREATE TABLE " + dbName + '.' + table.name() + " USING DELTA LOCATION '" +
                        tableDeltaLocation + '\'';
                log.info("Executing: {}", createTableSql);
                spark.sql(createTableSql);

                log.info("Completed Conversion of {}.{}", dbName, table);
            }
        }
    }

    /**
     * Reads partition columns as name and type pairs from DESCRIBE FORMATTED rows. A row is kept
     * only after both a "# Partition..." row and a "# col_name..." row have been seen. The first
     * row with an empty first column ends the scan, so a table without partitions yields an empty
     * list.
     */
    private static List<String[]> getPartitionColumns(String dbName, SparkSession spark, Table table) {
        String describeFormattedSql = "DESCRIBE FORMATTED " + dbName + '.' + table.name();
        log.info("Executing: {}", describeFormattedSql);

        Dataset<Row> tableFormattedDetails = spark.sql(describeFormattedSql);
        List<String[]> partitionColumns = new ArrayList<>();
        boolean hasPartitions = false;
        boolean hasPartitionColumnHeader = false;
        for (Row row : tableFormattedDetails.collectAsList()) {
            log.info("Partition details: {}", row);
            if (row.getString(0).startsWith("# Partition")) {
                hasPartitions = true;
            } else if (row.getString(0).startsWith("# col_name")) {
                hasPartitionColumnHeader = true;
            } else if (row.getString(0).isEmpty()) {
                //No more partition columns
                break;
            } else if (hasPartitions && hasPartitionColumnHeader) {
                partitionColumns.add(new String[]{row.getString(0), row.getString(1)});
            }
        }
        return partitionColumns;
    }

    /**
     * With location "/d/t_delta" and partitions (year, int) and (region, string), the builder
     * reaches "... PARTITIONED BY ( year int ,region string ,". The final ',' then becomes ')',
     * giving "CONVERT TO DELTA parquet.`/d/t_delta` PARTITIONED BY ( year int ,region string )".
     * With no partitions the clause is left out.
     */
    private static String getConvertStatement(String deltaLocation, List<String[]> partitionColumns) {
        final StringBuilder convertStatementSQLBuilder = new StringBuilder()
                .append("CONVERT TO DELTA parquet.`")
                .append(deltaLocation)
                .append('`');
        if (!partitionColumns.isEmpty()) {
            convertStatementSQLBuilder.append(" PARTITIONED BY ( ");
            for (String[] partitionColumn : partitionColumns) {
                convertStatementSQLBuilder.append(partitionColumn[0]).append(" ").append(partitionColumn[1]).append(
                        " ,"); //add column name and type
            }
            convertStatementSQLBuilder.replace(convertStatementSQLBuilder.length() - 1, convertStatementSQLBuilder.length(), ")"); //swap last ',' for ')'
        }

        return convertStatementSQLBuilder.toString();
    }

    //where table is an orc table
    private static String[] getColumnNames(SparkSession spark, String database, String table) {
        // Collects the first column of each describe row until the first row starting with "#", so
        // only the table's own columns are returned, in catalog order.
        List<String> cols = new ArrayList<>();
        final Dataset<Row> catalogueInformation = spark.sql(describe(database, table));
        for (Row row : catalogueInformation.collectAsList()) {
            String colName = row.getString(0);
            if (colName.startsWith("#")) {
                //end of column names declarations, skip the rest (Partitions headers)
                break;
            }
            cols.add(colName);
        }

        return cols.toArray(new String[0]);
    }

    /**
     * Returns true when any property value (column 1 of SHOW TBLPROPERTIES) equals
     * StorageFormat.ORC ignoring case, whatever the property's key.
     */
    private static boolean isOrc(String database, String table, SparkSession spark) {
        final Dataset<Row> tblProperties = spark.sql(SqlQuery.showTblProperties(database, table));
        for (Row row : tblProperties.collectAsList()) {
            if (row.getString(1).equalsIgnoreCase(StorageFormat.ORC)) {
                return true;
            }
        }
        return false;
    }

}
