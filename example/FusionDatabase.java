import java.util.List;

import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;

import com.dalbetra.fusion.databricks.etl.SqlQuery;

/**
 * The replication service's part: prepares a database and its log tables for the jobs, then prints
 * the request ids that the commit log holds as successful and as failed.
 */
public class FusionDatabase {

    public static void main(String[] args) {
        final String database = args[0];
        final SparkSession spark = SparkSession.builder().getOrCreate();
        // Checked first so that a rerun against an existing database skips the create.
        if (!spark.catalog().databaseExists(database)) {
            spark.sql(SqlQuery.createDatabase(database, "replicated database"));
        }
        // The log tables must exist before the two queries below read them.
        spark.sql(SqlQuery.createFusionJobLogTable(database));
        spark.sql(SqlQuery.createFusionCommitLogTable(database));
        System.out.println("successful: " + requestIds(spark, SqlQuery.getSuccessfulFusionJobs(database)));
        System.out.println("failed: " + requestIds(spark, SqlQuery.getFailedSparkJobs(database)));
    }

    /**
     * The query must return a single string column of request ids.
     */
    private static List<String> requestIds(SparkSession spark, String sql) {
        return spark.sql(sql).as(Encoders.STRING()).collectAsList();
    }
}
