/*
 * Exercises the instrumentation host job by job. It covers creating what the config names, and
 * warning or logging when a class cannot be created or disables itself. It also covers merging
 * several members into an ensemble ordered by dependencies, handing every hook to each member with
 * its own context, and keeping per-member state on stages and connections. The rest covers finding
 * members through a materializer, the per-thread current instrumentation and the no-op. Recording
 * members append each hook call to the shared static CALLS and return a context naming member and
 * hook, so a test can tell which context reached which member. Helpers build an ActorSystem from
 * class names, capture printed logging, and call every hook once.
 */
package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.Materializer;
import akka.stream.impl.fusing.GraphInterpreter.Connection;
import akka.stream.stage.GraphStageLogic;

import cinnamon.instrument.akka.stream.AkkaStreamEnsemble.MultiConnectionMetadata;
import cinnamon.instrument.akka.stream.AkkaStreamEnsemble.MultiStageMetadata;

import com.typesafe.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AkkaStreamInstrumentationTest {

    /** "member hook context" for every hook a Recording member ran; "-" where the hook takes none. */
    static final List<String> CALLS = new ArrayList<>();

    /**
     * Base of every configured member. It overrides each hook to log through ran and return its
     * own context. with sets the metadata fields, so a member whose create takes no metadata keeps
     * them null.
     */
    public abstract static class Recording extends EmptyAkkaStreamInstrumentation {
        StageMetadata stageMetadata;
        ConnectionMetadata connectionMetadata;

        @SuppressWarnings("unchecked")
        <R extends Recording> R with(final StageMetadata stageMetadata, final ConnectionMetadata connectionMetadata) {
            this.stageMetadata = stageMetadata;
            this.connectionMetadata = connectionMetadata;
            return (R) this;
        }

        /** Records the call and returns this member's context for the hook. */
        Object ran(final String hook, final Object context) {
            // The hook test splits this record on spaces, so neither hook names nor contexts may
            // contain one.
            CALLS.add(getClass().getSimpleName() + " " + hook + " " + context);
            // For example A.elementPushed. The hook test expects this value to come back only to
            // A, checking it by the member-name prefix.
            return getClass().getSimpleName() + "." + hook;
        }

        /**
         * Hooks that take no context record "-" and the rest record what they received, so each
         * start can be traced to its pair.
         */
        @Override public Object materializeStarted(Graph<ClosedShape, ?> g, Attributes a, String n) { return ran("materializeStarted", "-"); }
        @Override public Object subMaterializeStarted(GraphStageLogic s, Graph<ClosedShape, ?> g, Attributes a, String n) { return ran("subMaterializeStarted", "-"); }
        /**
         * The kind is joined into the hook name, which lets the no-op test tell the in and out
         * boundaries apart.
         */
        @Override public void stageMaterialized(GraphStageLogic s, String kind, Object m) { ran("stageMaterialized:" + kind, m); }
        @Override public void connectionMaterialized(Connection c) { ran("connectionMaterialized", "-"); }
        @Override public void materializeCompleted(Object m) { ran("materializeCompleted", m); }
        @Override public Object elementPulled(Connection c) { return ran("elementPulled", "-"); }
        @Override public Object processPullStarted(Connection c, Object m) { return ran("processPullStarted", m); }
        @Override public void processPullCompleted(Connection c, Object m) { ran("processPullCompleted", m); }
        @Override public Object elementPushed(Connection c, Object e) { return ran("elementPushed", "-"); }
        @Override public Object processPushStarted(Connection c, Object e, Object m) { return ran("processPushStarted", m); }
        @Override public void processPushCompleted(Connection c, Object m) { ran("processPushCompleted", m); }
        @Override public void elementGrabbed(Connection c, Object e, Object m) { ran("elementGrabbed", m); }
        @Override public Object boundaryEventScheduled(GraphStageLogic s, Object e) { return ran("boundaryEventScheduled", "-"); }
        @Override public Object boundaryEventStarted(GraphStageLogic s, Object e, Object m) { return ran("boundaryEventStarted", m); }
        @Override public void boundaryEventCompleted(GraphStageLogic s, Object e, Object m) { ran("boundaryEventCompleted", m); }
        @Override public void boundaryEventCanceled(GraphStageLogic s, Object e, Object m) { ran("boundaryEventCanceled", m); }
        @Override public Object suspendContext() { return ran("suspendContext", "-"); }
        @Override public void resumeContext(Object m) { ran("resumeContext", m); }
        @Override public Object bufferEnqueued(Object e) { return ran("bufferEnqueued", "-"); }
        @Override public void bufferDequeued(Object e, Object m) { ran("bufferDequeued", m); }
        @Override public Object connectionCompleted(Connection c) { return ran("connectionCompleted", "-"); }
        @Override public Object onUpstreamFinishStarted(Connection c, Object m) { return ran("onUpstreamFinishStarted", m); }
        @Override public void onUpstreamFinishCompleted(Connection c, Object m) { ran("onUpstreamFinishCompleted", m); }
        @Override public void stageFailed(GraphStageLogic s, Throwable t) { ran("stageFailed", "-"); }
        @Override public Object connectionFailed(Connection c, Throwable t) { return ran("connectionFailed", "-"); }
        @Override public Object onUpstreamFailureStarted(Connection c, Throwable t, Object m) { return ran("onUpstreamFailureStarted", m); }
        @Override public void onUpstreamFailureCompleted(Connection c, Throwable t, Object m) { ran("onUpstreamFailureCompleted", m); }
        @Override public Object connectionCanceled(Connection c, Throwable t) { return ran("connectionCanceled", "-"); }
        @Override public Object onDownstreamFinishStarted(Connection c, Throwable t, Object m) { return ran("onDownstreamFinishStarted", m); }
        @Override public void onDownstreamFinishCompleted(Connection c, Throwable t, Object m) { ran("onDownstreamFinishCompleted", m); }
        @Override public void stageFinalized(GraphStageLogic s) { ran("stageFinalized", "-"); }
    }

    public static final class A extends Recording {
        /**
         * Asks for the system as well as both metadata objects, so createFor must offer all three.
         */
        public static A create(final ActorSystem system, final StageMetadata stageMetadata, final ConnectionMetadata connectionMetadata) {
            return new A().with(stageMetadata, connectionMetadata);
        }
    }

    /** Takes its metadata in the other order. */
    public static final class B extends Recording {
        /**
         * Same metadata types as A without the system, in reversed order; being created at all
         * shows parameters are matched by type, not position.
         */
        public static B create(final ConnectionMetadata connectionMetadata, final StageMetadata stageMetadata) {
            return new B().with(stageMetadata, connectionMetadata);
        }
    }

    /**
     * Depends on A by binary name. When A is not configured that dependency is ignored, as
     * membersFollowTheirDependencies checks.
     */
    public static final class AfterA extends Recording {
        /**
         * Takes nothing, so both metadata fields stay null.
         */
        public static AfterA create() {
            return new AfterA();
        }

        @Override
        public List<String> dependencies() {
            return Collections.singletonList(A.class.getName());
        }
    }

    /**
     * CycleC waits for CycleD and CycleD for CycleC, so no order exists and building the ensemble
     * must fail.
     */
    public static final class CycleC extends Recording {
        public static CycleC create() {
            return new CycleC();
        }

        @Override
        public List<String> dependencies() {
            return Collections.singletonList(CycleD.class.getName());
        }
    }

    public static final class CycleD extends Recording {
        public static CycleD create() {
            return new CycleD();
        }

        @Override
        public List<String> dependencies() {
            return Collections.singletonList(CycleC.class.getName());
        }
    }

    public static final class Disabled {
        /**
         * Never returns. The INFO line must repeat the exception's message.
         */
        public static AkkaStreamInstrumentation create() throws AkkaStreamInstrumentation.DisabledException {
            throw new AkkaStreamInstrumentation.DisabledException("Switched off by the test.");
        }
    }

    public static final class QuietlyDisabled {
        public static AkkaStreamInstrumentation create() throws AkkaStreamInstrumentation.DisabledException {
            // Disables itself with no reason; the tests expect nothing printed at all.
            throw new AkkaStreamInstrumentation.DisabledException("");
        }
    }

    public static final class NoFittingCreate {
        /**
         * Its only create needs a String. The tests expect it to be skipped with a DEBUG line and
         * creation to end in a warning.
         */
        public static AkkaStreamInstrumentation create(final String name) {
            return null;
        }
    }

    public static final class Throwing {
        /**
         * The warning for this class must end with this exception's message.
         */
        public static AkkaStreamInstrumentation create() {
            throw new IllegalStateException("broken on purpose");
        }
    }

    @Before
    public void clearCalls() {
        CALLS.clear();
    }

    private static ActorSystem system(final Class<?>... instrumentations) {
        final List<String> names = new ArrayList<>();
        // Turns classes into binary names, the form the instrumentations setting holds.
        for (final Class<?> instrumentation : instrumentations) {
            names.add(instrumentation.getName());
        }
        return configured(names);
    }

    private static ActorSystem configured(final List<String> names) {
        return ActorSystem.create("test", new Config(Collections.<String, Object>singletonMap(
                AkkaStreamInstrumentation.INSTRUMENTATIONS_SETTING, names.isEmpty() ? null : names)));
    }

    /** What the system's logging printed while creating the configured instrumentation. */
    private static String printed(final ActorSystem system, final AtomicReference<AkkaStreamInstrumentation> created) {
        // Only createFor runs with System.out swapped, and the finally restores it even if
        // createFor throws. Capturing works only because the system's logging prints to
        // System.out.
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before toString reads it.
        System.setOut(new PrintStream(bytes, true));
        try {
            created.set(AkkaStreamInstrumentation.createFor(system));
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    private static AkkaStreamEnsemble ensemble(final Class<?>... instrumentations) {
        // The cast holds only when two or more members stay enabled; a single member comes back on
        // its own.
        return (AkkaStreamEnsemble) AkkaStreamInstrumentation.createFor(system(instrumentations));
    }

    /** Calls every hook once as the host would, each context through pass on its way to its pair. */
    private static List<Object> drive(final AkkaStreamInstrumentation hooks, final UnaryOperator<Object> pass) {
        final GraphStageLogic stage = new GraphStageLogic(false);
        final Connection connection = new Connection();
        final Throwable cause = new RuntimeException("cause");
        final List<Object> returned = new ArrayList<>();
        // Records every context a starting hook returns before pass can replace it; the no-op test
        // checks each of them.
        final UnaryOperator<Object> keep = context -> {
            returned.add(context);
            return pass.apply(context);
        };
        // The materialization context feeds the stage, boundary and connection hooks and
        // materializeCompleted.
        final Object materialization = keep.apply(hooks.materializeStarted(null, new Attributes(), "graph"));
        hooks.stageMaterialized(stage, "stage", materialization);
        // Boundaries get null as the third argument; a Recording member sees them as
        // stageMaterialized with kind in or out.
        hooks.inputBoundaryMaterialized(stage, "in", null, materialization);
        hooks.outputBoundaryMaterialized(stage, "out", null, materialization);
        hooks.connectionMaterialized(connection);
        hooks.materializeCompleted(materialization);
        // The sub-materialization is closed by materializeCompleted too, so that hook runs twice
        // per member.
        hooks.materializeCompleted(keep.apply(hooks.subMaterializeStarted(stage, null, new Attributes(), "sub")));
        // Chains three hooks: elementPulled's context starts the pull, and the pull's own context
        // completes it.
        hooks.processPullCompleted(connection, keep.apply(hooks.processPullStarted(connection, keep.apply(hooks.elementPulled(connection)))));
        final Object pushed = keep.apply(hooks.elementPushed(connection, "element"));
        hooks.processPushCompleted(connection, keep.apply(hooks.processPushStarted(connection, "element", pushed)));
        // elementGrabbed receives the push's context, not the one from processPushStarted.
        hooks.elementGrabbed(connection, "element", pushed);
        final Object event = keep.apply(hooks.boundaryEventScheduled(stage, "event"));
        hooks.boundaryEventCompleted(stage, "event", keep.apply(hooks.boundaryEventStarted(stage, "event", event)));
        // The scheduled event's context is passed a second time, now to the cancel hook.
        hooks.boundaryEventCanceled(stage, "event", event);
        hooks.resumeContext(keep.apply(hooks.suspendContext()));
        hooks.bufferDequeued("element", keep.apply(hooks.bufferEnqueued("element")));
        // connectionCompleted returns a context that starts onUpstreamFinish, which is why the
        // hook test counts it as a starting hook.
        hooks.onUpstreamFinishCompleted(connection, keep.apply(hooks.onUpstreamFinishStarted(connection, keep.apply(hooks.connectionCompleted(connection)))));
        hooks.stageFailed(stage, cause);
        hooks.onUpstreamFailureCompleted(connection, cause, keep.apply(hooks.onUpstreamFailureStarted(connection, cause, keep.apply(hooks.connectionFailed(connection, cause)))));
        hooks.onDownstreamFinishCompleted(connection, cause, keep.apply(hooks.onDownstreamFinishStarted(connection, cause, keep.apply(hooks.connectionCanceled(connection, cause)))));
        hooks.stageFinalized(stage);
        return returned;
    }

    /* Job 1: create the instrumentation that the config names */

    @Test
    public void createForCreatesWhatTheConfigNames() {
        // With no setting, createFor returns the one shared no-op itself, not an equal copy.
        assertSame(NoAkkaStreamInstrumentation.create(), AkkaStreamInstrumentation.createFor(system()));

        // One configured member comes back as itself, holding the DEFAULT metadata objects.
        final A single = (A) AkkaStreamInstrumentation.createFor(system(A.class));
        assertSame(StageMetadata.DEFAULT, single.stageMetadata);
        assertSame(ConnectionMetadata.DEFAULT, single.connectionMetadata);
        // The list overload takes the names directly; system() here only supplies a system.
        assertTrue(AkkaStreamInstrumentation.createFor(Collections.singletonList(B.class.getName()), system()) instanceof B);

        final StageMetadata stageMetadata = new StageMetadata();
        final ConnectionMetadata connectionMetadata = new ConnectionMetadata();
        // The overload with explicit metadata must pass those exact objects to create.
        final B given = (B) AkkaStreamInstrumentation.createFor(B.class.getName(), system(), stageMetadata, connectionMetadata);
        assertSame(stageMetadata, given.stageMetadata);
        assertSame(connectionMetadata, given.connectionMetadata);

        // getAll by a common superclass finds both members.
        assertEquals(2, ensemble(A.class, B.class).getAll(Recording.class).size());
    }

    @Test
    public void aClassThatCannotBeCreatedWarnsAndFallsBackToTheNoOp() {
        final AtomicReference<AkkaStreamInstrumentation> created = new AtomicReference<>();
        // Covers three failures: a missing class, a create that does not fit and a create that
        // throws. Each must warn and yield the no-op.
        for (final String name : Arrays.asList("no.such.Instrumentation", NoFittingCreate.class.getName(), Throwing.class.getName())) {
            final String log = printed(configured(Collections.singletonList(name)), created);
            // Matched exactly, including the space before the reason.
            assertTrue(log, log.contains("[WARNING] [" + name + "] Cannot create Akka Streams instrumentation. "));
            assertSame(NoAkkaStreamInstrumentation.create(), created.get());
        }
        // Same unfitting class again, this time checking the DEBUG line for the method passed
        // over.
        final String log = printed(system(NoFittingCreate.class), created);
        assertTrue(log, log.contains("[DEBUG] [" + NoFittingCreate.class.getName() + "] Skipping"));
        // The exception thrown by create reaches createFor as itself.
        assertTrue(printed(system(Throwing.class), created).contains("instrumentation. broken on purpose"));
    }

    @Test
    public void aDisabledExceptionLogsItsReasonAtInfoAndFallsBackToTheNoOp() {
        final AtomicReference<AkkaStreamInstrumentation> created = new AtomicReference<>();
        // trim drops the line end, so the output must be exactly this one INFO line.
        assertEquals("[INFO] [" + Disabled.class.getName() + "] Akka Streams instrumentation is disabled. Switched off by the test.",
                     printed(system(Disabled.class), created).trim());
        assertSame(NoAkkaStreamInstrumentation.create(), created.get());

        assertEquals("", printed(system(QuietlyDisabled.class), created));
        assertSame(NoAkkaStreamInstrumentation.create(), created.get());
    }

    /* Job 2: run several instrumentations as one */

    @Test
    public void theEnsembleKeepsEnabledMembersInTheirOwnSlots() {
        final AtomicReference<AkkaStreamInstrumentation> created = new AtomicReference<>();
        // Disabled sits between A and B, so only two members remain.
        printed(system(A.class, Disabled.class, B.class), created);
        final List<Recording> members = ((AkkaStreamEnsemble) created.get()).getAll(Recording.class);
        assertEquals(2, members.size());
        final MultiStageMetadata first = (MultiStageMetadata) members.get(0).stageMetadata;
        final MultiConnectionMetadata second = (MultiConnectionMetadata) members.get(1).connectionMetadata;
        assertEquals(Arrays.asList(0, 3, 1, 2), Arrays.asList(first.index, first.size, second.index, second.size));

        // With one member left enabled, the result is that member itself, not an ensemble.
        printed(system(Disabled.class, A.class), created);
        assertTrue(created.get() instanceof A);
        // Two reasonless disables give no ensemble and no output, only the no-op.
        assertEquals("", printed(system(QuietlyDisabled.class, QuietlyDisabled.class), created));
        assertSame(NoAkkaStreamInstrumentation.create(), created.get());
    }

    @Test
    public void membersFollowTheirDependencies() {
        // AfterA is configured first but moves behind A.
        assertEquals(Arrays.asList(A.class, AfterA.class), classes(ensemble(AfterA.class, A.class)));
        // Traced: B waits for nothing and goes first; AfterA still waits for A, so A is taken next
        // and AfterA last.
        assertEquals(Arrays.asList(B.class, A.class, AfterA.class), classes(ensemble(B.class, AfterA.class, A.class)));
        // A name that is not configured is ignored.
        assertEquals(Arrays.asList(AfterA.class, B.class), classes(ensemble(AfterA.class, B.class)));

        final AtomicReference<AkkaStreamInstrumentation> created = new AtomicReference<>();
        // The cycle fails while the ensemble is built, so the warning carries the ensemble's class
        // name and lists both cycle classes.
        final String log = printed(system(CycleC.class, CycleD.class), created);
        assertTrue(log, log.contains("[WARNING] [" + AkkaStreamEnsemble.class.getName() + "] Cannot create"));
        assertTrue(log, log.contains(CycleC.class.getName()) && log.contains(CycleD.class.getName()));
        assertSame(NoAkkaStreamInstrumentation.create(), created.get());
    }

    private static List<Class<?>> classes(final AkkaStreamEnsemble ensemble) {
        final List<Class<?>> classes = new ArrayList<>();
        for (final Recording member : ensemble.getAll(Recording.class)) {
            classes.add(member.getClass());
        }
        return classes;
    }

    /* Job 3: hand each hook to every member */

    @Test
    public void everyHookHandsEachMemberItsOwnContextAndCompletesInReverse() {
        // drive makes 34 hook calls, and both members record each one, giving 68 records in
        // adjacent pairs.
        drive(ensemble(A.class, B.class), UnaryOperator.identity());
        assertEquals(68, CALLS.size());
        for (int i = 0; i < CALLS.size(); i += 2) {
            final String[] first = CALLS.get(i).split(" ");
            final String[] second = CALLS.get(i + 1).split(" ");
            // Both records of a pair come from the same hook.
            assertEquals(first[1], second[1]);
            // The *Completed hooks paired with a start run in reverse; connectionCompleted starts a pair.
            final boolean paired = first[1].endsWith("Completed") && !first[2].equals("-");
            assertEquals(CALLS.get(i), paired ? "B" : "A", first[0]);
            for (final String[] call : Arrays.asList(first, second)) {
                // Any context a member receives must carry that member's own name, so
                // A.elementPushed reaches only A.
                assertTrue(CALLS.get(i), call[2].equals("-") || call[2].startsWith(call[0] + "."));
            }
        }

        CALLS.clear();
        // When the host hands back EMPTY_CONTEXT, each member must receive null rather than a
        // context of its own.
        drive(ensemble(A.class, B.class), context -> AkkaStreamInstrumentation.EMPTY_CONTEXT);
        for (final String call : CALLS) {
            assertTrue(call, call.endsWith(" -") || call.endsWith(" null"));
        }
    }

    /* Job 4: keep an instrumentation's state on stages and connections */

    @Test
    public void metadataKeepsStateOnTheStageAndConnection() {
        final A single = (A) AkkaStreamInstrumentation.createFor(system(A.class));
        // true makes this stage async, which isAsync reports below.
        final GraphStageLogic stage = new GraphStageLogic(true);
        final Connection connection = new Connection();
        single.stageMetadata.attachTo(stage, "state");
        single.connectionMetadata.attachTo(connection, 7);
        assertEquals("state", single.stageMetadata.extractFrom(stage));
        // removeFrom returns the value and clears it, while extractFrom leaves it in place.
        assertEquals("state", single.stageMetadata.removeFrom(stage));
        assertNull(single.stageMetadata.extractFrom(stage));
        assertEquals(7, single.connectionMetadata.removeFrom(connection));
        assertNull(single.connectionMetadata.extractFrom(connection));
        assertTrue(single.stageMetadata.isAsync(stage));
        assertFalse(single.stageMetadata.isAsync(new GraphStageLogic(false)));
    }

    @Test
    public void twoMembersStateOnOneStageAndConnectionStaysApart() {
        final AkkaStreamEnsemble ensemble = ensemble(A.class, B.class);
        final Recording a = ensemble.accessByClass(A.class);
        final Recording b = ensemble.accessByClass(B.class);
        final GraphStageLogic stage = new GraphStageLogic(false);
        final Connection connection = new Connection();
        // Both members write to one stage and one connection in opposite orders; clearing one
        // member's value must leave the other's.
        a.stageMetadata.attachTo(stage, "a");
        b.stageMetadata.attachTo(stage, "b");
        b.connectionMetadata.attachTo(connection, "b");
        a.connectionMetadata.attachTo(connection, "a");
        assertEquals("a", a.stageMetadata.removeFrom(stage));
        assertNull(a.stageMetadata.extractFrom(stage));
        assertEquals("b", b.stageMetadata.extractFrom(stage));
        assertEquals("b", b.connectionMetadata.removeFrom(connection));
        assertNull(b.connectionMetadata.extractFrom(connection));
        assertEquals("a", a.connectionMetadata.extractFrom(connection));
    }

    /* Job 5: find an instrumentation from a materializer */

    @Test
    public void aMaterializerFindsItsInstrumentations() {
        final AkkaStreamEnsemble ensemble = ensemble(A.class, B.class);
        final Materializer materializer = new Materializer(ensemble);
        // Asked for the base type, access returns the ensemble itself.
        assertSame(ensemble, AkkaStreamInstrumentation.access(materializer, AkkaStreamInstrumentation.class));
        assertSame(ensemble.accessByClass(B.class), AkkaStreamInstrumentation.get(materializer, B.class));
        assertTrue(AkkaStreamInstrumentation.exists(materializer, A.class));
        assertFalse(AkkaStreamInstrumentation.exists(materializer, AfterA.class));
        // For a class that is not a member, exists answers false while get throws.
        assertThrows(IllegalArgumentException.class, () -> AkkaStreamInstrumentation.get(materializer, AfterA.class));
        assertTrue(AkkaStreamInstrumentation.isEnabled(materializer));

        assertFalse(AkkaStreamInstrumentation.isEnabled(new Materializer(NoAkkaStreamInstrumentation.create())));
        // A materializer with no instrumentation counts as disabled, and access on it returns
        // null.
        assertFalse(AkkaStreamInstrumentation.isEnabled(new Materializer(null)));
        assertNull(AkkaStreamInstrumentation.access(new Materializer(null), A.class));
    }

    /* Job 6: the current instrumentation of a thread */

    @Test
    public void theCurrentInstrumentationBelongsToItsThread() throws InterruptedException {
        final AkkaStreamInstrumentation instrumentation = NoAkkaStreamInstrumentation.create();
        AkkaStreamInstrumentation.setCurrent(instrumentation);
        // Starts non-null, so a null afterwards can only come from the other thread's read.
        final AtomicReference<AkkaStreamInstrumentation> elsewhere = new AtomicReference<>(instrumentation);
        final Thread other = new Thread(() -> elsewhere.set(AkkaStreamInstrumentation.getCurrent()));
        other.start();
        // join makes the other thread's write visible here before the check.
        other.join();
        assertNull(elsewhere.get());
        assertSame(instrumentation, AkkaStreamInstrumentation.getCurrent());
        AkkaStreamInstrumentation.clearCurrent();
        assertNull(AkkaStreamInstrumentation.getCurrent());
    }

    /* Job 7: the do-nothing instrumentation */

    @Test
    public void theNoOpDoesNothingAndBoundariesAreStages() {
        // The no-op is a single shared instance.
        assertSame(NoAkkaStreamInstrumentation.create(), NoAkkaStreamInstrumentation.create());
        assertFalse(NoAkkaStreamInstrumentation.create().isEnabled());
        // Every starting hook of the no-op returns EMPTY_CONTEXT.
        for (final Object context : drive(NoAkkaStreamInstrumentation.create(), UnaryOperator.identity())) {
            assertSame(AkkaStreamInstrumentation.EMPTY_CONTEXT, context);
        }

        final A single = (A) AkkaStreamInstrumentation.createFor(system(A.class));
        // Recording does not override the boundary hooks, yet they must reach stageMaterialized
        // with in or out as the kind.
        single.inputBoundaryMaterialized(new GraphStageLogic(false), "in", null, "context");
        single.outputBoundaryMaterialized(new GraphStageLogic(false), "out", null, "context");
        assertEquals(Arrays.asList("A stageMaterialized:in context", "A stageMaterialized:out context"), CALLS);
    }
}
