/*
 * Holds the format names that SqlQuery maps to tinyint codes for the job log: orc becomes 1 and
 * parquet becomes 2.
 */
package com.dalbetra.fusion.databricks.etl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Formats that are supported during the replication.
 */
public final class StorageFormat {

    public final static String PARQUET = "parquet";

    public final static String ORC = "orc";

    /**
     * Set lookup is case-sensitive, so "Parquet" is not found.
     */
    public final static Set<String> SUPPORTED_FORMATS = new HashSet<>(Arrays.asList(PARQUET,ORC));

    private StorageFormat() {}
}
