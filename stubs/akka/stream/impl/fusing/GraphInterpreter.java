// Stand-in for the host's Akka GraphInterpreter: only its Connection, with the metadata field
// that instrumentations write.
package akka.stream.impl.fusing;

public final class GraphInterpreter {

    public static class Connection {
        private Object cnmMetadata;

        public Object cnmMetadata() {
            return cnmMetadata;
        }

        public void cnmMetadata_$eq(final Object metadata) {
            this.cnmMetadata = metadata;
        }
    }
}
