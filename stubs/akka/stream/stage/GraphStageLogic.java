// Stand-in for the host's Akka GraphStageLogic: the metadata field that instrumentations write,
// and whether the stage runs asynchronously, given when it is created.
package akka.stream.stage;

public class GraphStageLogic {
    private final boolean async;
    private Object cnmMetadata;

    public GraphStageLogic(final boolean async) {
        this.async = async;
    }

    public boolean cnmIsAsync() {
        return async;
    }

    public Object cnmMetadata() {
        return cnmMetadata;
    }

    public void cnmMetadata_$eq(final Object metadata) {
        this.cnmMetadata = metadata;
    }
}
