/*
 * Runs the SqlQuery statements against a local database: it fills the job and commit logs, checks
 * the lookup of a logged file and of failed and successful requests, then the deletions by request
 * id, data file and table, and finally the tblproperties builder.
 */
package com.dalbetra.fusion.databricks.etl;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static com.dalbetra.fusion.databricks.etl.LocalSpark.freshDatabase;
import static com.dalbetra.fusion.databricks.etl.LocalSpark.rows;
import static com.dalbetra.fusion.databricks.etl.LocalSpark.spark;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SqlQueryTest {

    private static final String DB = "sql_query_db";

    private static void sql(String sql) {
        spark().sql(sql);
    }

    private static void logJob(String requestId, String table, String dataFile) {
        // Every logged job uses parquet, no column names and no partitions; only the request id,
        // table and data file vary.
        sql(SqlQuery.insertFusionJobLog(requestId, DB, table, "parquet", "none", emptyList(), dataFile));
    }

    @Test
    void selectsAndRemovesLogRows() {
        freshDatabase(DB);
        sql(SqlQuery.createFusionJobLogTable(DB));
        sql(SqlQuery.createFusionCommitLogTable(DB));
        logJob("r1", "t1", "f1");
        logJob("r2", "t1", "f2");
        logJob("r3", "t2", "f3");
        // This data file holds a double quote and a backslash, so the lookup below finds r4 only
        // if the query escapes them.
        logJob("r4", "t1", "f\"4\\");
        sql(SqlQuery.insertFusionCommitOk(DB, "r1"));
        sql(SqlQuery.insertFusionCommitError(DB, "r2"));
        sql(SqlQuery.insertFusionCommitOk(DB, "r3"));

        assertEquals(singletonList("[r4,f\"4\\]"), rows(SqlQuery.fusionJobLogExists(DB, "none", "f\"4\\")));
        // r4 has no commit row, so it is neither failed nor successful; rows() sorts its output,
        // so expected lists are in sorted order.
        assertEquals(singletonList("[r2]"), rows(SqlQuery.getFailedSparkJobs(DB)));
        assertEquals(asList("[r1]", "[r3]"), rows(SqlQuery.getSuccessfulFusionJobs(DB)));

        final String requestIds = "select request_id from " + DB + "._fusion_job_log";
        sql(SqlQuery.removeFusionJobRequests(DB, singletonList("r1")));
        assertEquals(asList("[r2]", "[r3]", "[r4]"), rows(requestIds));
        sql(SqlQuery.removeFusionJobDatafiles(DB, singletonList("f2")));
        assertEquals(asList("[r3]", "[r4]"), rows(requestIds));
        // The String overload removes by table, here deleting r3's row for t2.
        sql(SqlQuery.removeFusionJobDatafiles(DB, "t2"));
        assertEquals(singletonList("[r4]"), rows(requestIds));
        sql(SqlQuery.removeFusionCommitLogs(DB, asList("r1", "r3")));
        assertEquals(singletonList("[r2]"), rows("select request_id from " + DB + "._fusion_commit_log"));
    }

    @Test
    void tablePropertiesLeaveOutIgnoredKeys() {
        assertEquals("tblproperties (\"format\"=\"orc\")",
                     SqlQuery.tblProperties(Set.of("owner"), Map.of("format", "orc", "owner", "etl")));
        // When only ignored keys are given, null comes back instead of an empty clause.
        assertNull(SqlQuery.tblProperties(Set.of("owner"), Map.of("owner", "etl")));
    }
}
