/*
 * Unchecked wrapper that the job entry points throw; one constructor prefixes the message with the
 * request ID.
 */
package com.dalbetra.fusion.databricks.etl;

public final class EtlTransformException extends RuntimeException {

    public EtlTransformException(String requestId, Throwable t) {
        super("Request ID: " + requestId, t);
    }

    public EtlTransformException(Throwable t) {
        super(t);
    }

}
