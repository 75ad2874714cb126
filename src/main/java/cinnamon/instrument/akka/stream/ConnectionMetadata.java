/*
 * Stores one metadata object directly on an interpreter Connection through its cnmMetadata setter;
 * MultiConnectionMetadata turns that single value into a per-instrumentation array.
 */
package cinnamon.instrument.akka.stream;

import akka.stream.impl.fusing.GraphInterpreter.Connection;

public class ConnectionMetadata {

    public static final ConnectionMetadata DEFAULT = new ConnectionMetadata();

    public void attachTo(final Connection connection, Object metadata) {
        connection.cnmMetadata_$eq(metadata);
    }

    public Object extractFrom(final Connection connection) {
        return connection.cnmMetadata();
    }

    /**
     * Reads the value, then nulls the field.
     */
    public Object removeFrom(final Connection connection) {
        Object metadata = connection.cnmMetadata();
        connection.cnmMetadata_$eq(null);
        return metadata;
    }

}
