/*
 * Stores, reads and clears per-stage metadata in the cnmMetadata field of a GraphStageLogic, and
 * reads its cnmIsAsync flag.
 */
package cinnamon.instrument.akka.stream;

import akka.stream.stage.GraphStageLogic;

public class StageMetadata {
    public static final StageMetadata DEFAULT = new StageMetadata();


    public void attachTo(final GraphStageLogic logic, final Object metadata) {
        logic.cnmMetadata_$eq(metadata);
    }

    public Object extractFrom(final GraphStageLogic logic) {
        return logic.cnmMetadata();
    }

    /**
     * Reads the field and then nulls it, so a second call on the same logic returns null.
     */
    public Object removeFrom(final GraphStageLogic logic) {
        final Object metadata = logic.cnmMetadata();
        logic.cnmMetadata_$eq(null);
        return metadata;
    }

    public boolean isAsync(final GraphStageLogic logic) {
        return logic.cnmIsAsync();
    }

}
