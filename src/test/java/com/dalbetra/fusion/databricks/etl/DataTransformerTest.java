/*
 * Runs DataTransformer on single files in the temp dir, then checks the target table, both log
 * tables and the file itself. A success writes commit status 0 and deletes the file; a failure
 * writes status 1, keeps the file and throws EtlTransformException naming the request.
 */
package com.dalbetra.fusion.databricks.etl;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.dalbetra.fusion.databricks.etl.LocalSpark.args;
import static com.dalbetra.fusion.databricks.etl.LocalSpark.dataFile;
import static com.dalbetra.fusion.databricks.etl.LocalSpark.freshDatabase;
import static com.dalbetra.fusion.databricks.etl.LocalSpark.rows;
import static com.dalbetra.fusion.databricks.etl.LocalSpark.spark;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataTransformerTest {

    @TempDir
    Path dir;

    /**
     * The Delta sales table is partitioned by region and year, while the data files carry only the
     * data columns, so region and year must come from the partitions argument.
     */
    private static void prepare(String database) {
        freshDatabase(database);
        spark().sql(SqlQuery.createFusionJobLogTable(database));
        spark().sql(SqlQuery.createFusionCommitLogTable(database));
        spark().sql("create table " + database + ".sales (id int, item string, region string, year int) "
                            + "using delta partitioned by (region, year)");
    }

    @Test
    void loadsParquetFileWithPartitionValuesOnceAndDeletesIt() throws Exception {
        prepare("transform_parquet");
        final Path file = dataFile("select :id as id, :item as item", Map.of("id", 1, "item", "pen"), "parquet", dir);
        // "eu;west,1%" URL-encoded twice
        final String[] args = args(file.toString(), "r1", "transform_parquet", "sales",
                                   "(string;region;eu%253Bwest%252C1%2525),(int;year;2024)", "parquet", "none", "azure");

        // Partition groups are split by "," and their fields by ";", so the value's ";", "," and
        // "%" arrive encoded twice: %253B decodes to %3B, then to ;.
        DataTransformer.main(args);

        assertEquals(singletonList("[1,pen,eu;west,1%,2024]"),
                     rows("select * from transform_parquet.sales"));
        // The job log row holds the request id, the table, the partitions as type, name and value
        // structs, and the data file as a full abfss URI built from the mount and account.
        assertEquals(singletonList("[r1,sales,2,null,WrappedArray([string,region,eu;west,1%], [int,year,2024]),"
                                           + "abfss://data@acct.dfs.core.windows.net" + file + "]"),
                     rows("select * from transform_parquet._fusion_job_log"));
        assertEquals(singletonList("[r1,0]"), rows("select * from transform_parquet._fusion_commit_log"));
        assertFalse(file.toFile().exists());

        // Second run with the same request id r1, a new file under again/ and no partitions: since
        // r1 is already committed, neither sales nor the commit log gains a row.
        dataFile("select :id as id, :item as item", Map.of("id", 3, "item", "cap"), "parquet", dir.resolve("again"));
        DataTransformer.main(args(dir.resolve("again/data.parquet").toString(), "r1", "transform_parquet", "sales",
                                  "none", "parquet", "none", "azure"));
        assertEquals(1, rows("select * from transform_parquet.sales").size());
        assertEquals(1, rows("select * from transform_parquet._fusion_commit_log").size());
    }

    @Test
    void loadsOrcFileUnderTheGivenColumnNames() throws Exception {
        prepare("transform_orc");
        // ORC files carry positional _col0 and _col1 columns; the "id,item" argument gives them
        // their names.
        final Path file = dataFile("select :id as _col0, :item as _col1", Map.of("id", 7, "item", "cup"), "orc", dir);

        DataTransformer.main(args(file.toString(), "r2", "transform_orc", "sales",
                                  "(string;region;us),(int;year;2023)", "orc", "id,item", "s3"));

        assertEquals(singletonList("[7,cup,us,2023]"), rows("select id, item, region, year from transform_orc.sales"));
        assertEquals(singletonList("[s3a://data" + file + "]"), rows("select data_file from transform_orc._fusion_job_log"));
        assertFalse(file.toFile().exists());
    }

    @Test
    void failedLoadRecordsErrorCommitAndNamesTheRequest() throws Exception {
        prepare("transform_failed");
        // A string id cannot fill the int id column, so the load fails, and the file is then left
        // in place.
        final Path file = dataFile("select :id as id", Map.of("id", "not an int"), "parquet", dir);

        final EtlTransformException e = assertThrows(EtlTransformException.class, () -> DataTransformer.main(
                args(file.toString(), "r3", "transform_failed", "sales", "none", "parquet", "none", "azure")));

        assertTrue(e.getMessage().contains("r3"));
        assertEquals(singletonList("[r3,1]"), rows("select * from transform_failed._fusion_commit_log"));
        assertTrue(file.toFile().exists());
    }
}
