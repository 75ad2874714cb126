/*
 * Plays the host for a graph of two stages and one connection. It configures Telemetry ahead of
 * Tracing, builds both through AkkaStreamInstrumentation.createFor and installs the result as the
 * thread's current instrumentation. It then calls the materialization, push and finalize hooks in
 * the order the engine uses. Both members share the KindsAndCounts logic. That logic logs each
 * hook into the static HOOK_ORDER and keeps a stage kind and a push count through the metadata
 * objects it was created with. After clearing the current instrumentation, main prints which
 * member ran each hook first and what each member read back and counted.
 */
package example;

import akka.actor.ActorSystem;
import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.Materializer;
import akka.stream.impl.fusing.GraphInterpreter.Connection;
import akka.stream.stage.GraphStageLogic;

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.ConnectionMetadata;
import cinnamon.instrument.akka.stream.EmptyAkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.StageMetadata;

import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part for a graph of two stages joined by one connection: creates the configured
 * instrumentations, attaches them to a materializer and calls their hooks as the engine would.
 */
public final class StreamInstrumentationExample {

    /** For each hook, the members that ran it, in the order they first ran it. */
    private static final Map<String, Set<String>> HOOK_ORDER = new LinkedHashMap<>();

    /** Keeps each stage's kind and each connection's push count in its own metadata slots. */
    public abstract static class KindsAndCounts extends EmptyAkkaStreamInstrumentation {
        /**
         * Slots handed in by createFor through create. In an ensemble each member gets its own, so
         * two members writing to the same stage or connection keep separate values, as the test
         * class checks.
         */
        private final StageMetadata stageMetadata;
        private final ConnectionMetadata connectionMetadata;
        /**
         * Filled by stageFinalized in the order the stages are finalized; main reads it once the
         * run is over.
         */
        private final List<String> kindsReadBack = new ArrayList<>();

        KindsAndCounts(final StageMetadata stageMetadata, final ConnectionMetadata connectionMetadata) {
            this.stageMetadata = stageMetadata;
            this.connectionMetadata = connectionMetadata;
        }

        private void ran(final String hook) {
            // getClass() gives the runtime class, so Tracing or Telemetry is logged and never
            // KindsAndCounts. The set records each member once per hook, so three pushes still
            // list each member once.
            HOOK_ORDER.computeIfAbsent(hook, h -> new LinkedHashSet<>()).add(getClass().getSimpleName());
        }

        @Override
        public Object materializeStarted(final Graph<ClosedShape, ?> graph, final Attributes attributes, final String name) {
            ran("materializeStarted");
            return EMPTY_CONTEXT;
        }

        @Override
        public void stageMaterialized(final GraphStageLogic stage, final String kind, final Object context) {
            ran("stageMaterialized");
            // Stores the kind under this member's slot on the stage; stageFinalized takes it off
            // again.
            stageMetadata.attachTo(stage, kind);
        }

        @Override
        public void connectionMaterialized(final Connection connection) {
            ran("connectionMaterialized");
            // Starts the count at 0. elementPushed reads it back, so this hook must run before the
            // first push on the connection.
            connectionMetadata.attachTo(connection, 0);
        }

        @Override
        public Object elementPushed(final Connection connection, final Object element) {
            ran("elementPushed");
            // Read, add one, write back: over the three pushes in main the count goes 0, 1, 2, 3.
            connectionMetadata.attachTo(connection, count(connection) + 1);
            return EMPTY_CONTEXT;
        }

        @Override
        public Object processPushStarted(final Connection connection, final Object element, final Object context) {
            ran("processPushStarted");
            return EMPTY_CONTEXT;
        }

        @Override
        public void processPushCompleted(final Connection connection, final Object context) {
            ran("processPushCompleted");
        }

        @Override
        public void materializeCompleted(final Object context) {
            ran("materializeCompleted");
        }

        @Override
        public void stageFinalized(final GraphStageLogic stage) {
            ran("stageFinalized");
            // removeFrom returns the kind and clears it, so finalizing source then sink leaves
            // [source, sink].
            kindsReadBack.add((String) stageMetadata.removeFrom(stage));
        }

        int count(final Connection connection) {
            // The cast unboxes, so if extractFrom returned null here it would throw
            // NullPointerException.
            return (Integer) connectionMetadata.extractFrom(connection);
        }
    }

    /**
     * Declares no dependencies, so the dependency order can place it first although it is
     * configured second.
     */
    public static final class Tracing extends KindsAndCounts {
        private Tracing(final StageMetadata stageMetadata, final ConnectionMetadata connectionMetadata) {
            super(stageMetadata, connectionMetadata);
        }

        /**
         * Takes the stage metadata first and the connection metadata second.
         */
        public static Tracing create(final StageMetadata stageMetadata, final ConnectionMetadata connectionMetadata) {
            return new Tracing(stageMetadata, connectionMetadata);
        }
    }

    /** Runs after Tracing on every hook (before it on the *Completed ones), by its dependency alone. */
    public static final class Telemetry extends KindsAndCounts {
        private Telemetry(final StageMetadata stageMetadata, final ConnectionMetadata connectionMetadata) {
            super(stageMetadata, connectionMetadata);
        }

        /**
         * Takes the same two metadata objects in the opposite order to Tracing.create; the test's
         * B relies on createFor accepting this order.
         */
        public static Telemetry create(final ConnectionMetadata connectionMetadata, final StageMetadata stageMetadata) {
            return new Telemetry(stageMetadata, connectionMetadata);
        }

        @Override
        public List<String> dependencies() {
            // A binary class name, the form Lists.topologicalSortByClassName compares with
            // getClass().getName().
            return Collections.singletonList(Tracing.class.getName());
        }
    }

    public static void main(final String[] args) {
        final Map<String, Object> settings = new HashMap<>();
        // Telemetry is listed first, so any Tracing-first order seen in HOOK_ORDER comes from the
        // dependency.
        settings.put(AkkaStreamInstrumentation.INSTRUMENTATIONS_SETTING,
                     Arrays.asList(Telemetry.class.getName(), Tracing.class.getName()));
        final ActorSystem system = ActorSystem.create("example", new Config(settings));
        // With two names configured, createFor returns the combined instrumentation, which the
        // materializer then holds.
        final Materializer materializer = new Materializer(AkkaStreamInstrumentation.createFor(system));

        // The current instrumentation is per thread, so every hook call below must stay on this
        // thread.
        AkkaStreamInstrumentation.setCurrent(materializer.cnmInstrumentation());
        final AkkaStreamInstrumentation hooks = AkkaStreamInstrumentation.getCurrent();
        final GraphStageLogic source = new GraphStageLogic(false);
        final GraphStageLogic sink = new GraphStageLogic(false);
        final Connection connection = new Connection();

        // This context goes to both stageMaterialized calls and finally to materializeCompleted.
        final Object materialization = hooks.materializeStarted(new Graph<ClosedShape, Object>() { }, new Attributes(), "example");
        hooks.stageMaterialized(source, "source", materialization);
        hooks.stageMaterialized(sink, "sink", materialization);
        hooks.connectionMaterialized(connection);
        for (int element = 1; element <= 3; element++) {
            final Object pushed = hooks.elementPushed(connection, element);
            // The start hook's return is the context that its Completed hook receives, pairing
            // them as the engine does.
            hooks.processPushCompleted(connection, hooks.processPushStarted(connection, element, pushed));
        }
        hooks.materializeCompleted(materialization);
        // Finalizing source before sink fixes the order of each member's kindsReadBack.
        hooks.stageFinalized(source);
        hooks.stageFinalized(sink);
        AkkaStreamInstrumentation.clearCurrent();

        HOOK_ORDER.forEach((hook, members) -> System.out.println(hook + ": " + String.join(", ", members)));
        for (final Class<? extends KindsAndCounts> member : Arrays.asList(Tracing.class, Telemetry.class)) {
            // get throws IllegalArgumentException for a class that is not a member, so both names
            // must have been created.
            final KindsAndCounts instrumentation = AkkaStreamInstrumentation.get(materializer, member);
            System.out.println(member.getSimpleName() + " read back stage kinds " + instrumentation.kindsReadBack
                               + " and counted " + instrumentation.count(connection) + " elements on the connection");
        }
    }
}
