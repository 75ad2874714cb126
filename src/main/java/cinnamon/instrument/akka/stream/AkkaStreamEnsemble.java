/*
 * Combines several Akka Streams instrumentations into one by passing each callback on to all of
 * them in a fixed order. create reads the configured class names and builds each through
 * AkkaStreamInstrumentation.createFor. Each one gets a MultiStageMetadata and a
 * MultiConnectionMetadata that give it its own slot in a shared Object[] on stages and
 * connections. create keeps the enabled ones and orders them by their declared dependencies.
 * Callbacks that return a context return an Object[] with one entry per instrumentation, and
 * getContexts later turns such an array back into per-instrumentation entries. Starting callbacks
 * run first to last, while each callback whose name ends in Completed runs last to first, so the
 * instrumentations unwind in nested order.
 */
package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.impl.fusing.GraphInterpreter.Connection;
import akka.stream.stage.GraphStageLogic;

import cinnamon.shaded.datastructure.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.reactivestreams.Publisher;

public final class AkkaStreamEnsemble extends AkkaStreamInstrumentation {

    /**
     * Gives one instrumentation its own slot, index, in an Object[] of length size. That array is
     * kept as the stage's single metadata value, so several instrumentations can attach data to
     * the same GraphStageLogic without overwriting each other. The index has to be below the
     * length of whatever array is already attached, or the array access throws.
     */
    public static final class MultiStageMetadata extends StageMetadata {

        /**
         * Slot this instance reads and writes; create sets it to the number of enabled
         * instrumentations seen before this one.
         */
        public final int index;
        /**
         * Array length used only when this instance has to allocate the shared array itself.
         */
        public final int size;

        public MultiStageMetadata(final int index, final int size) {
            this.index = index;
            this.size = size;
        }

        @Override
        public void attachTo(final GraphStageLogic stage, final Object metadata) {
            // Reuses an array that another instance already attached, so only this slot changes.
            // Any non-array value, including null, is replaced by a fresh array with just this
            // slot filled.
            final Object currentMetadata = super.extractFrom(stage);
            if (currentMetadata instanceof Object[]) {
                ((Object[]) currentMetadata)[index] = metadata;
            } else {
                final Object[] newMetadata = new Object[size];
                newMetadata[index] = metadata;
                super.attachTo(stage, newMetadata);
            }
        }

        @Override
        public Object extractFrom(final GraphStageLogic stage) {
            // Returns null both when no array is attached and when this slot was never filled or
            // was cleared, so callers cannot tell the two apart.
            final Object currentMetadata = super.extractFrom(stage);
            if (currentMetadata instanceof Object[]) {
                return ((Object[]) currentMetadata)[index];
            } else {
                return null;
            }
        }

        @Override
        public Object removeFrom(final GraphStageLogic stage) {
            // Clears only this slot and leaves the array attached, so the other instrumentations'
            // entries survive.
            final Object currentMetadata = super.extractFrom(stage);
            if (currentMetadata instanceof Object[]) {
                Object value = ((Object[]) currentMetadata)[index];
                ((Object[]) currentMetadata)[index] = null;
                return value;
            } else {
                return null;
            }
        }

    }

    /**
     * Same slot scheme as MultiStageMetadata, applied to the single value that ConnectionMetadata
     * keeps on an interpreter Connection.
     */
    public static final class MultiConnectionMetadata extends ConnectionMetadata {

        public final int index;
        public final int size;

        public MultiConnectionMetadata(final int index, final int size) {
            this.index = index;
            this.size = size;
        }

        @Override
        public void attachTo(final Connection connection, final Object metadata) {
            // The first writer on a connection allocates the array with its own size; later
            // writers with other indexes fill their slots in that same array.
            final Object currentMetadata = super.extractFrom(connection);
            if (currentMetadata instanceof Object[]) {
                ((Object[]) currentMetadata)[index] = metadata;
            } else {
                final Object[] newMetadata = new Object[size];
                newMetadata[index] = metadata;
                super.attachTo(connection, newMetadata);
            }
        }

        @Override
        public Object extractFrom(final Connection connection) {
            final Object currentMetadata = super.extractFrom(connection);
            if (currentMetadata instanceof Object[]) {
                return ((Object[]) currentMetadata)[index];
            } else {
                return null;
            }
        }

        @Override
        public Object removeFrom(final Connection connection) {
            // Reads the slot, then nulls it in place; the shared array stays on the connection.
            final Object currentMetadata = super.extractFrom(connection);
            if (currentMetadata instanceof Object[]) {
                Object value = ((Object[]) currentMetadata)[index];
                ((Object[]) currentMetadata)[index] = null;
                return value;
            } else {
                return null;
            }
        }

    }

    /**
     * Enabled instrumentations in dependency order; every callback loop walks this array, forward
     * or reversed.
     */
    private final AkkaStreamInstrumentation[] instrumentations;
    /**
     * Cached member count, which is also the length of every context array built here.
     */
    private final int length;
    /**
     * Array of EMPTY_CONTEXT entries handed out by getContexts for null metadata, so each member
     * still receives its own empty context. It is shared by every such call, so nothing may write
     * into it.
     */
    private final Object[] emptyContexts;

    /**
     * Builds the instrumentation for the names under the akka.stream.instrumentations setting.
     * Each name is created with a slot index equal to the number of enabled ones seen before it.
     * Its size is the configured count minus the disabled ones seen so far. Example: names A, B, C
     * with B disabled give A index 0 size 3 and B index 1 size 3; B is dropped and size becomes 2,
     * then C gets index 1 size 2. The enabled ones therefore take slots 0 and 1.
     */
    public static AkkaStreamInstrumentation create(final ActorSystem system) throws DisabledException {

        final List<String> configuredInstrumentations = configuredInstrumentations(system.settings().config());

        final List<AkkaStreamInstrumentation> actives = new LinkedList<>();

        int index = 0;
        int size = configuredInstrumentations.size();
        for (final String name : configuredInstrumentations) {
            final AkkaStreamInstrumentation instrumentation =
                    AkkaStreamInstrumentation.createFor(name,
                                                        system,
                                                        new MultiStageMetadata(index, size),
                                                        new MultiConnectionMetadata(index, size));
            // Only an enabled instrumentation consumes a slot; a disabled one passes its index on
            // to the next name and shrinks size by one.
            if (instrumentation.isEnabled()) {
                actives.add(instrumentation);
                index++;
            } else {
                size--;
            }
        }

        // Orders the enabled ones by the names each returns from dependencies(). The slot indexes
        // chosen above stay with their instrumentation, so an instrumentation's position in the
        // sorted array need not match its slot index.
        final List<AkkaStreamInstrumentation> sorted
                = Lists.<AkkaStreamInstrumentation>topologicalSortByClassName(actives,
                                                                              instr -> instr.dependencies());

        // With nothing enabled, the DisabledException carries a zero-length reason, which
        // createFor does not log before falling back. A single enabled instrumentation is returned
        // on its own, with no ensemble around it, and keeps the slot-based metadata it was built
        // with.
        if (sorted.isEmpty()) {
            throw new DisabledException("");
        } else if (sorted.size() == 1) {
            return sorted.get(0);
        } else {
            return new AkkaStreamEnsemble(sorted);
        }

    }


    /**
     * Copies the list into an array so each callback loop can index members directly; the list
     * order becomes the call order.
     */
    public AkkaStreamEnsemble(final List<AkkaStreamInstrumentation> instrumentations) {
        this.length = instrumentations.size();
        this.instrumentations = new AkkaStreamInstrumentation[length];
        instrumentations.toArray(this.instrumentations);
        this.emptyContexts = new Object[length];
        // Each slot holds EMPTY_CONTEXT, the value a lone instrumentation would receive when its
        // metadata is empty.
        Arrays.fill(this.emptyContexts, AkkaStreamInstrumentation.EMPTY_CONTEXT);
    }

    /**
     * Matches the ensemble itself first, so asking for AkkaStreamInstrumentation or
     * AkkaStreamEnsemble returns this. Otherwise it returns the first non-null match among the
     * members in dependency order, or null if none matches.
     */
    public <T> T accessByClass(final Class<T> clazz) {
        if (clazz.isInstance(this)) {
            return (T) this;
        } else {
            for (int i = 0; i < length; i++) {
                T ret = instrumentations[i].accessByClass(clazz);
                if (ret != null) return ret;
            }
            return null;
        }
    }

    /**
     * Unlike accessByClass, asks every member and keeps each non-null match, checking only the
     * members and not the ensemble itself. Returns an empty list when nothing matches.
     */
    public <T> List<T> getAll(final Class<T> clazz) {
        List<T> ret = new LinkedList<T>();
        for (int i = 0; i < length; i++) {
            T item = instrumentations[i].accessByClass(clazz);
            if (item != null) ret.add(item);
        }
        return ret;
    }


    /**
     * Null metadata (EMPTY_CONTEXT) maps to the shared emptyContexts. Anything else has to be an
     * Object[] with at least length entries, such as one returned by this class's
     * context-returning callbacks, or the cast or the indexing in the caller fails.
     */
    final private Object[] getContexts(Object metadata) {
        if (metadata == AkkaStreamInstrumentation.EMPTY_CONTEXT) {
            return emptyContexts;
        } else {
            return (Object[]) metadata;
        }
    }


    /**
     * Member i's context goes to position i, and the whole array is returned as the single context
     * this ensemble hands back.
     */
    public Object materializeStarted(final Graph<ClosedShape, ?> graph,
                                     final Attributes attributes,
                                     final String name) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].materializeStarted(graph, attributes, name);
        }
        return contexts;
    }

    public Object subMaterializeStarted(final GraphStageLogic stage,
                                        final Graph<ClosedShape, ?> graph,
                                        final Attributes attributes,
                                        final String name) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].subMaterializeStarted(stage, graph, attributes, name);
        }
        return contexts;
    }

    public void stageMaterialized(final GraphStageLogic stage,
                                  final String kind,
                                  final Object metadata) {
        // Member i receives the entry at position i of the array that came in.
        Object[] contexts = getContexts(metadata);
        for (int i = 0; i < length; i++) {
            instrumentations[i].stageMaterialized(stage, kind, contexts[i]);
        }
    }

    /**
     * No context is involved here; any metadata a member attaches through the connection holder it
     * was built with lands in its own slot of the shared array.
     */
    public void connectionMaterialized(Connection connection) {
        for (int i = 0; i < length; i++) {
            instrumentations[i].connectionMaterialized(connection);
        }
    }

    public void inputBoundaryMaterialized(GraphStageLogic stage,
                                          String phase,
                                          Publisher<?> boundary,
                                          Object metadata) {
        // Boundary callbacks pass each member its own entry and run first to last, like
        // stageMaterialized.
        Object[] contexts = getContexts(metadata);
        for (int i = 0; i < length; i++) {
            instrumentations[i].inputBoundaryMaterialized(stage, phase, boundary, contexts[i]);

        }
    }

    public void outputBoundaryMaterialized(GraphStageLogic stage,
                                           String phase,
                                           Publisher<?> boundary,
                                           Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = 0; i < length; i++) {
            instrumentations[i].outputBoundaryMaterialized(stage, phase, boundary, contexts[i]);

        }

    }

    /**
     * Runs in reverse so that the member started first completes last, mirroring a nested scope.
     */
    public void materializeCompleted(Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].materializeCompleted(contexts[i]);
        }
    }

    /**
     * Allocates a new array on every call, because each returned array can be held as a separate
     * pending context and must not be shared with another.
     */
    public Object elementPulled(Connection connection) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].elementPulled(connection);
        }
        return contexts;
    }

    /**
     * Writes results into a new array instead of the incoming one. This leaves the metadata passed
     * in unchanged, and for null metadata the shared emptyContexts is never written.
     */
    public Object processPullStarted(Connection connection,
                                     Object metadata) {
        Object[] contexts = getContexts(metadata);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].processPullStarted(connection, contexts[i]);
        }
        return newContexts;
    }

    public void processPullCompleted(Connection connection,
                                     Object metadata) {
        Object[] contexts = getContexts(metadata);
        // Reverse order, matching processPullStarted's forward order.
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].processPullCompleted(connection, contexts[i]);
        }
    }

    public Object elementPushed(Connection connection,
                                Object element) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].elementPushed(connection, element);
        }
        return contexts;
    }

    /**
     * Same pattern as processPullStarted: read entry i, store member i's new context in a fresh
     * array.
     */
    public Object processPushStarted(Connection connection,
                                     Object element,
                                     Object metadata) {
        Object[] contexts = getContexts(metadata);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].processPushStarted(connection, element, contexts[i]);
        }
        return newContexts;
    }

    public void processPushCompleted(Connection connection, Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].processPushCompleted(connection, contexts[i]);
        }
    }

    /**
     * Runs first to last and returns nothing, so the incoming contexts are only read.
     */
    public void elementGrabbed(Connection connection,
                               Object element,
                               Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = 0; i < length; i++) {
            instrumentations[i].elementGrabbed(connection, element, contexts[i]);
        }
    }

    /**
     * Each member records its own context for the scheduled event; the array is returned as one
     * value.
     */
    public Object boundaryEventScheduled(GraphStageLogic stage,
                                         Object boundaryEvent) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].boundaryEventScheduled(stage, boundaryEvent);
        }
        return contexts;
    }

    public Object boundaryEventStarted(GraphStageLogic stage,
                                       Object boundaryEvent,
                                       Object metadata) {
        Object[] contexts = getContexts(metadata);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].boundaryEventStarted(stage, boundaryEvent, contexts[i]);
        }
        return newContexts;
    }

    public void boundaryEventCompleted(GraphStageLogic stage,
                                       Object boundaryEvent,
                                       Object metadata) {
        Object[] contexts = getContexts(metadata);
        // Reverse order so members unwind opposite to boundaryEventStarted.
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].boundaryEventCompleted(stage, boundaryEvent, contexts[i]);
        }
    }

    /**
     * Runs first to last, unlike the Completed callbacks, since cancellation returns nothing to
     * unwind.
     */
    public void boundaryEventCanceled(GraphStageLogic stage,
                                      Object boundaryEvent,
                                      Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = 0; i < length; i++) {
            instrumentations[i].boundaryEventCanceled(stage, boundaryEvent, contexts[i]);
        }
    }

    /**
     * Collects each member's suspended context into one array.
     */
    public Object suspendContext() {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].suspendContext();
        }
        return contexts;
    }

    /**
     * Member i gets entry i back, in forward order.
     */
    public void resumeContext(Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = 0; i < length; i++) {
            instrumentations[i].resumeContext(contexts[i]);
        }
    }

    /**
     * A fresh array per enqueued element, so two buffered elements never share contexts.
     */
    public Object bufferEnqueued(Object element) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].bufferEnqueued(element);
        }
        return contexts;
    }

    public void bufferDequeued(Object element, Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = 0; i < length; i++) {
            instrumentations[i].bufferDequeued(element, contexts[i]);
        }
    }

    /**
     * Completion, failure and cancellation of a connection each return a new array of per-member
     * contexts.
     */
    public Object connectionCompleted(Connection connection) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].connectionCompleted(connection);
        }
        return contexts;
    }

    /**
     * Forward order; the finish callbacks that end in Completed run the same members in reverse.
     */
    public Object onUpstreamFinishStarted(Connection connection,
                                          Object metadata) {
        Object[] contexts = getContexts(metadata);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].onUpstreamFinishStarted(connection, contexts[i]);
        }
        return newContexts;
    }


    public void onUpstreamFinishCompleted(Connection connection, Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].onUpstreamFinishCompleted(connection, contexts[i]);
        }
    }

    /**
     * No context: each member is told of the failure in order.
     */
    public void stageFailed(GraphStageLogic stage, Throwable cause) {
        for (int i = 0; i < length; i++) {
            instrumentations[i].stageFailed(stage, cause);
        }
    }

    public Object connectionFailed(Connection connection, Throwable cause) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].connectionFailed(connection, cause);
        }
        return contexts;
    }

    public Object onUpstreamFailureStarted(Connection connection, Throwable cause, Object metadata) {
        Object[] contexts = getContexts(metadata);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].onUpstreamFailureStarted(connection, cause, contexts[i]);
        }
        return newContexts;
    }


    public void onUpstreamFailureCompleted(Connection connection, Throwable cause, Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].onUpstreamFailureCompleted(connection, cause, contexts[i]);
        }
    }

    public Object connectionCanceled(Connection connection, Throwable cause) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].connectionCanceled(connection, cause);
        }
        return contexts;
    }

    public Object onDownstreamFinishStarted(Connection connection, Throwable cause, Object metadata) {
        Object[] contexts = getContexts(metadata);
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].onDownstreamFinishStarted(connection, cause, contexts[i]);
        }
        return newContexts;
    }

    public void onDownstreamFinishCompleted(Connection connection, Throwable cause, Object metadata) {
        Object[] contexts = getContexts(metadata);
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].onDownstreamFinishCompleted(connection, cause, contexts[i]);
        }
    }

    /**
     * No context; every member is notified first to last.
     */
    public void stageFinalized(GraphStageLogic stage) {
        for (int i = 0; i < length; i++) {
            instrumentations[i].stageFinalized(stage);
        }
    }
}
