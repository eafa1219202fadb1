/*
 * Unit checks of the parameter helpers without running a job: double-decoded partitions, path
 * extraction from file, abfss and s3a URIs, building a storage URI per storage system, and typing
 * partition values by SQL type name.
 */
package com.dalbetra.fusion.databricks.etl;

import java.math.BigDecimal;
import java.sql.Date;

import org.apache.spark.unsafe.types.CalendarInterval;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JobParametersTest {

    @Test
    void partitionValueIsDecodedTwice() {
        // "a,b;c%d" URL-encoded twice
        assertEquals(Partition.fromUrl("string", "code", "a,b;c%d"),
                     Partition.decode("(string;code;a%252Cb%253Bc%2525d)"));
    }

    @Test
    void pathIsTakenFromEachStorageUri() {
        // A file: URI keeps a leading slash when there is one; without it the path stays relative.
        assertEquals("logs/a", JobUtil.getPath("file:logs/a"));
        assertEquals("/file/a", JobUtil.getPath("file:/file/a"));
        assertEquals("/dir/a.parquet", JobUtil.getPath("abfss://data@acct.dfs.core.windows.net/dir/a.parquet"));
        assertEquals("/dir/a.parquet", JobUtil.getPath("s3a://bucket/dir/a.parquet"));
    }

    @Test
    void storageLocationIsBuiltPerStorageSystemAndDecoded() {
        assertEquals("abfss://data@acct.dfs.core.windows.net/dir/a.parquet",
                     JobUtil.getDecodedStorageSystemLocation("data", "acct", "/dir/a.parquet", "azure"));
        // For s3 the account is not used and the path is URL-decoded, %20 turning into a space; an
        // unknown system such as gcs is rejected.
        assertEquals("s3a://bucket/dir/a b.parquet",
                     JobUtil.getDecodedStorageSystemLocation("bucket", "acct", "/dir/a%20b.parquet", "s3"));
        assertThrows(IllegalArgumentException.class,
                     () -> JobUtil.getDecodedStorageSystemLocation("data", "acct", "/dir", "gcs"));
    }

    @Test
    void partitionValuesAreTypedBySqlTypeName() {
        assertEquals(42, SparkDataTypes.toTypedValue("int", "42"));
        // BigDecimal equality compares scale, so 12.50 must keep both decimal places.
        assertEquals(new BigDecimal("12.50"), SparkDataTypes.toTypedValue("decimal(10,2)", "12.50"));
        assertEquals(Date.valueOf("2024-02-29"), SparkDataTypes.toTypedValue("date", "2024-02-29"));
        // "1 day 2 hours" becomes 0 months, 1 day and 2 × 3,600,000,000 = 7,200,000,000
        // microseconds.
        assertEquals(new CalendarInterval(0, 1, 2 * 3_600_000_000L),
                     SparkDataTypes.toTypedValue("interval", "1 day 2 hours"));
        assertThrows(IllegalStateException.class, () -> SparkDataTypes.toTypedValue("char(3)", "abc"));
    }
}
