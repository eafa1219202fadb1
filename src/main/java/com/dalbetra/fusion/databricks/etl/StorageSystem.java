package com.dalbetra.fusion.databricks.etl;

/**
 * Names of supported storage systems.
 */
public final class StorageSystem {

    /**
     * Values are short lowercase tokens, not full service names.
     */
    public static final String AZURE = "azure"; // Azure DataLake Storage

    public static final String S3 = "s3"; // Amazon Web Services

    private StorageSystem() {}
}
