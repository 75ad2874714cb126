/*
 * Supplies do-nothing bodies for the stream instrumentation hooks overridden here, so a subclass
 * needs to override only the hooks it uses. Hooks that return a value hand back EMPTY_CONTEXT and
 * void hooks have empty bodies, except the input and output boundary hooks, which forward to
 * stageMaterialized. These hooks ignore the context arguments they receive, so nothing passed
 * between paired Started and Completed calls is ever read here.
 */
package cinnamon.instrument.akka.stream;

import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;

import org.reactivestreams.Publisher;

/**
 * Abstract, so it serves only as a base; NoAkkaStreamInstrumentation extends it and adds only
 * isEnabled.
 */
public abstract class EmptyAkkaStreamInstrumentation extends AkkaStreamInstrumentation {
    @Override
    public Object materializeStarted(final Graph<ClosedShape, ?> graph, final Attributes attributes, final String id) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object subMaterializeStarted(final GraphStageLogic logic, final Graph<ClosedShape, ?> graph, final Attributes attributes, final String id) {
        return EMPTY_CONTEXT;
    }

    /**
     * Empty here, yet the two boundary hooks below route into it, so overriding this one method
     * also covers boundary stages.
     */
    @Override
    public void stageMaterialized(final GraphStageLogic logic, final String id, final Object context) {

    }

    @Override
    public void connectionMaterialized(final GraphInterpreter.Connection connection) {

    }

    /**
     * The publisher is dropped, and the boundary is reported as a plain stage with the same logic,
     * id and context.
     */
    @Override
    public void inputBoundaryMaterialized(final GraphStageLogic logic, final String id, final Publisher<?> publisher, final Object context) {
        stageMaterialized(logic, id, context);
    }

    /**
     * Mirrors the input boundary hook: the same forwarding, with the publisher likewise unused.
     */
    @Override
    public void outputBoundaryMaterialized(final GraphStageLogic logic, final String id, final Publisher<?> publisher, final Object context) {
        stageMaterialized(logic, id, context);
    }

    @Override
    public void materializeCompleted(final Object context) {

    }

    /**
     * Each pull and push hook returns EMPTY_CONTEXT and ignores its element and context arguments,
     * so no per-element state is kept.
     */
    @Override
    public Object elementPulled(final GraphInterpreter.Connection connection) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object processPullStarted(final GraphInterpreter.Connection connection, final Object elementContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void processPullCompleted(final GraphInterpreter.Connection connection, final Object context) {

    }

    @Override
    public Object elementPushed(final GraphInterpreter.Connection connection, final Object element) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object processPushStarted(final GraphInterpreter.Connection connection, final Object element, final Object elementContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void processPushCompleted(final GraphInterpreter.Connection connection, final Object context) {

    }

    @Override
    public void elementGrabbed(final GraphInterpreter.Connection connection, final Object element, final Object context) {

    }

    /**
     * Boundary events are not tracked: scheduling and start both yield EMPTY_CONTEXT, and
     * completion or cancellation does nothing.
     */
    @Override
    public Object boundaryEventScheduled(final GraphStageLogic logic, final Object event) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object boundaryEventStarted(final GraphStageLogic logic, final Object event, final Object eventContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void boundaryEventCompleted(final GraphStageLogic logic, final Object event, final Object context) {

    }

    @Override
    public void boundaryEventCanceled(final GraphStageLogic logic, final Object event, final Object context) {

    }

    /**
     * No context is captured, so resumeContext below has nothing to restore and ignores its
     * argument.
     */
    @Override
    public Object suspendContext() {
        return EMPTY_CONTEXT;
    }

    @Override
    public void resumeContext(final Object context) {

    }

    /**
     * Buffered elements are not tracked: enqueue yields EMPTY_CONTEXT and dequeue ignores it.
     */
    @Override
    public Object bufferEnqueued(final Object element) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void bufferDequeued(final Object element, final Object context) {

    }

    /**
     * The completion, failure and cancellation hooks for connections return EMPTY_CONTEXT and
     * never inspect their Throwable causes.
     */
    @Override
    public Object connectionCompleted(final GraphInterpreter.Connection connection) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object onUpstreamFinishStarted(final GraphInterpreter.Connection connection, final Object connectionContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void onUpstreamFinishCompleted(final GraphInterpreter.Connection connection, final Object onUpstreamFinishContext) {

    }

    @Override
    public void stageFailed(final GraphStageLogic logic, final Throwable cause) {

    }

    @Override
    public Object connectionFailed(final GraphInterpreter.Connection connection, final Throwable cause) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object onUpstreamFailureStarted(final GraphInterpreter.Connection connection, final Throwable cause, final Object connectionContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void onUpstreamFailureCompleted(final GraphInterpreter.Connection connection, final Throwable cause, final Object onUpstreamFailureContext) {

    }

    @Override
    public Object connectionCanceled(final GraphInterpreter.Connection connection, final Throwable cause) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object onDownstreamFinishStarted(final GraphInterpreter.Connection connection, final Throwable cause, final Object connectionContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void onDownstreamFinishCompleted(final GraphInterpreter.Connection connection, final Throwable cause, final Object onDownstreamFinishContext) {

    }

    /**
     * No cleanup is needed at finalization because this class holds no state.
     */
    @Override
    public void stageFinalized(final GraphStageLogic logic) {

    }
}
