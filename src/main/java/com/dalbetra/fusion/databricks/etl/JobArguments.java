/*
 * Holds a job's eleven positional command-line arguments. The constructor only keeps the array,
 * and invoke() copies each position into its field, so every getter returns null until invoke()
 * has run.
 */
package com.dalbetra.fusion.databricks.etl;

public final class JobArguments {

    private String[] args;
    private String accountId;
    private String accessKey;
    private String mount;
    private String dataLocation;
    private String requestId;
    private String database;
    private String table;
    private String partitions;
    private String dataFormat;
    private String columnNames;
    private String storageSystem;

    public JobArguments(String... args) {
        this.args = args;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getMount() {
        return mount;
    }

    public String getDataLocation() {
        return dataLocation;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getDatabase() {
        return database;
    }

    public String getTable() {
        return table;
    }

    public String getPartitions() {
        return partitions;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public String getColumnNames() {
        return columnNames;
    }

    public String getStorageSystem() {
        return storageSystem;
    }

    /**
     * Throws NullPointerException before invoke(), and compares against the StorageSystem
     * constants case-sensitively.
     */
    public boolean isAzure() {
        return storageSystem.equals(StorageSystem.AZURE);
    }

    public boolean isS3() {
        return storageSystem.equals(StorageSystem.S3);
    }

    /**
     * Needs at least eleven arguments; with fewer, ArrayIndexOutOfBoundsException is thrown
     * partway with some fields already set. Extra arguments are ignored. Returning this allows new
     * JobArguments(args).invoke().
     */
    public JobArguments invoke() {
        accountId = args[0];
        accessKey = args[1];
        mount = args[2];
        dataLocation = args[3];
        requestId = args[4];
        database = args[5];
        table = args[6];
        partitions = args[7];
        dataFormat = args[8];
        columnNames = args[9];
        storageSystem = args[10];
        return this;
    }

}
