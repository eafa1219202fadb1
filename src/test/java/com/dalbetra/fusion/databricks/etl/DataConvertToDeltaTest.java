/*
 * Checks that DataConvertToDelta, given a database and a storage system, turns its Parquet and ORC
 * tables into Delta tables while keeping rows, partition columns and column names, and leaves
 * _fusion_staging in Parquet. The tables sit under an abfss location whose path is the JUnit temp
 * dir, so the test can also look at the folders on disk.
 */
package com.dalbetra.fusion.databricks.etl;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.dalbetra.fusion.databricks.etl.LocalSpark.args;
import static com.dalbetra.fusion.databricks.etl.LocalSpark.freshDatabase;
import static com.dalbetra.fusion.databricks.etl.LocalSpark.rows;
import static com.dalbetra.fusion.databricks.etl.LocalSpark.spark;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class DataConvertToDeltaTest {

    @TempDir
    Path dir;

    /**
     * Gives one string per row of format, partition columns and location in Spark's Row form, e.g.
     * [delta,WrappedArray(dt),<location>/events_delta].
     */
    private static List<String> detail(String table) {
        return rows(spark().sql("describe detail " + table).select("format", "partitionColumns", "location"));
    }

    @Test
    void convertsParquetAndPartitionedOrcTablesAndLeavesFusionTables() {
        freshDatabase("convert_db");
        final String location = "abfss://data@acct.dfs.core.windows.net" + dir;
        spark().sql("create table convert_db.events (id int, dt string) using parquet partitioned by (dt) location '"
                            + location + "/events_delta'");
        spark().sql("insert into convert_db.events values (:id, :dt)", Map.of("id", 1, "dt", "a"));
        // The ORC file's columns are _col0 and _col1, not the table's id and name; the items
        // checks below expect the converted table to answer under id and name.
        spark().sql("select :id as _col0, :name as _col1", Map.of("id", 5, "name", "pen")).write().orc(location + "/items_orc");
        spark().sql("create table convert_db.items (id int, name string) using orc location '" + location
                            + "/items_orc' tblproperties ('source_format'='orc')");
        spark().sql("create table convert_db.sales (id int, dt string) using orc partitioned by (dt) location '"
                            + location + "/sales_orc' tblproperties ('source_format'='orc')");
        spark().sql("insert into convert_db.sales values (:id, :dt)", Map.of("id", 2, "dt", "b"));
        spark().sql("create table convert_db._fusion_staging using parquet as select :id as id", Map.of("id", 9));

        // Only the data location, database and storage system carry values; the other positions
        // are "none".
        DataConvertToDelta.main(args(dir.toString(), "none", "convert_db", "none", "none", "none", "none", "azure"));

        assertEquals(singletonList("[delta,WrappedArray(dt)," + location + "/events_delta]"),
                     detail("convert_db.events"));
        assertEquals(singletonList("[1,a]"), rows("select * from convert_db.events"));
        // Each converted ORC table moves from its *_orc folder to a sibling *_delta folder, while
        // the Parquet table kept its own location.
        assertEquals(singletonList("[delta,WrappedArray()," + location + "/items_delta]"),
                     detail("convert_db.items"));
        assertEquals(singletonList("[5,pen]"), rows("select id, name from convert_db.items"));
        // The old ORC folder must be gone from the temp dir once the table is converted.
        assertFalse(dir.resolve("items_orc").toFile().exists());
        assertEquals(singletonList("[delta,WrappedArray(dt)," + location + "/sales_delta]"),
                     detail("convert_db.sales"));
        assertEquals(singletonList("[2,b]"), rows("select * from convert_db.sales"));
        assertEquals(singletonList("[parquet]"),
                     rows(spark().sql("describe detail convert_db._fusion_staging").select("format")));
    }
}
