/*
 * Defines the callback contract that Akka Streams instrumentations implement and the reflective
 * factory that builds them from the ActorSystem's config. createFor reads class names from
 * akka.stream.instrumentations and calls the named class's static create method with the
 * ActorSystem and the stage and connection metadata holders. It falls back to
 * NoAkkaStreamInstrumentation when creation is disabled or fails. Static accessors find an
 * instrumentation of a given class through a Materializer, and a ThreadLocal holds one current
 * instrumentation per thread. Subclasses receive materialization and interpreter events, and
 * several callbacks return an Object context while others take one back as metadata.
 */
package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.event.BusLogging;
import akka.stream.Attributes;
import akka.stream.ClosedShape;
import akka.stream.Graph;
import akka.stream.Materializer;
import akka.stream.impl.fusing.GraphInterpreter.Connection;
import akka.stream.stage.GraphStageLogic;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.reactivestreams.Publisher;

public abstract class AkkaStreamInstrumentation {

    /**
     * Context value meaning nothing was recorded; since it is null, a missing context and an empty
     * one are the same thing.
     */
    final public static Object EMPTY_CONTEXT = null;

    /* Extension */

    final public static String INSTRUMENTATIONS_SETTING = "akka.stream.instrumentations";

    /**
     * Returns an empty list when the setting is absent, which createFor maps to
     * NoAkkaStreamInstrumentation. A present value has to be a string list, or the Config call
     * throws.
     */
    public static List<String> configuredInstrumentations(final Config config) {
        return config.hasPath(INSTRUMENTATIONS_SETTING)
                ? config.getStringList(INSTRUMENTATIONS_SETTING)
                : Collections.<String>emptyList();
    }

    public static AkkaStreamInstrumentation createFor(final ActorSystem system) {
        return createFor(configuredInstrumentations(system.settings().config()), system);
    }

    /**
     * Zero names give the no-op class, one name is built directly, and two or more go through
     * AkkaStreamEnsemble. Its create reads the setting from the system config itself, so the list
     * passed here only decides which of the three cases applies.
     */
    public static AkkaStreamInstrumentation createFor(final List<String> instrumentationClassNames,
                                                      final ActorSystem system) {
        switch (instrumentationClassNames.size()) {
            case 0:
                return createFor("cinnamon.instrument.akka.stream.NoAkkaStreamInstrumentation", system);
            case 1:
                return createFor(instrumentationClassNames.get(0), system);
            default:
                return createFor("cinnamon.instrument.akka.stream.AkkaStreamEnsemble", system);
        }
    }

    /**
     * Uses the DEFAULT holders; ConnectionMetadata.DEFAULT keeps one value per connection with no
     * slots.
     */
    public static AkkaStreamInstrumentation createFor(final String instrumentationClassName,
                                                      final ActorSystem system) {
        return createFor(instrumentationClassName,
                system,
                StageMetadata.DEFAULT,
                ConnectionMetadata.DEFAULT);
    }

    public static AkkaStreamInstrumentation createFor(final String instrumentationClassName,
                                                      final ActorSystem system,
                                                      final StageMetadata stageMetadata,
                                                      final ConnectionMetadata connectionMetadata) {
        // Arguments offered to the target class's static create method, each tagged with the type
        // it is offered as.
        final List<Pair<Class<?>, Object>> parameters = Arrays.asList(Pair.of(ActorSystem.class, system),
                                                                      Pair.of(StageMetadata.class, stageMetadata),
                                                                      Pair.of(ConnectionMetadata.class, connectionMetadata));

        // Loads the named class through the ActorSystem's dynamic-access class loader.
        final ClassLoader classLoader = system.systemImpl().dynamicAccess().classLoader();

        // Log source is the class name being created, so each message shows which instrumentation
        // it concerns.
        BusLogging logging = new BusLogging(system.eventStream(),
                instrumentationClassName,
                AkkaStreamInstrumentation.class);

        Consumer<String> debug = new Consumer<String>() {
            @Override
            public void accept(final String s) { logging.debug(s); }
        };


        AkkaStreamInstrumentation instrumentation = null;

        // The outer try catches failures of the fallback itself. In that case an error is logged
        // and null is returned, so callers can receive null.
        try {
            try {
                instrumentation = createInstrumentation(classLoader,
                                       instrumentationClassName,
                                       parameters,
                                       debug);
            } catch (final AkkaStreamInstrumentation.DisabledException disabledException) {
                // A disabled instrumentation is logged at info level only when it gives a
                // non-empty reason, then replaced by the no-op instrumentation.
                final String reason = disabledException.getMessage();
                if (reason.length() > 0) {
                    logging.info("Akka Streams instrumentation is disabled. {}", reason);
                }
                instrumentation = createNoInstrumentation(classLoader, debug);
            } catch (final Throwable unexpectedException) {
                logging.warning("Cannot create Akka Streams instrumentation. {}", unexpectedException.getMessage());
                instrumentation = createNoInstrumentation(classLoader, debug);
            }
        } catch (final Throwable otherException) {
            logging.error("Unable to create any Akka Streams instrumentation. {}", otherException.getMessage());
        }
        return instrumentation;
    }

    private static AkkaStreamInstrumentation createInstrumentation(final ClassLoader classLoader,
                                                                   final String instrumentationClassName,
                                                                   final List<Pair<Class<?>, Object>> parameters,
                                                                   final Consumer<String> debug) throws Throwable {
        // The static method named create is looked up on the named class with the given arguments
        // and an expected AkkaStreamInstrumentation result.
        final Optional<AkkaStreamInstrumentation> instrumentationObject =
                Reflective.callFirstStaticMethod(classLoader,
                        instrumentationClassName,
                        "create",
                        parameters,
                        AkkaStreamInstrumentation.class,
                        debug);
        // An empty Optional becomes NoSuchMethodException, which createFor handles like any other
        // creation failure.
        if (instrumentationObject.isPresent()) {
            return instrumentationObject.get();
        } else {
            throw new NoSuchMethodException(String.format("Cannot create AkkaStreamInstrumentation with method [%s.create]", instrumentationClassName));
        }
    }

    /**
     * Builds the no-op class, offering no arguments to its create method.
     */
    private static AkkaStreamInstrumentation createNoInstrumentation(final ClassLoader classLoader,
                                                                     final Consumer<String> debug) throws Throwable {
        return createInstrumentation(classLoader,
                "cinnamon.instrument.akka.stream.NoAkkaStreamInstrumentation",
                Collections.<Pair<Class<?>, Object>>emptyList(),
                debug);
    }


    /* Accessors */


    public static <T> T access(final Materializer materializer, final Class<T> clazz) {
        // Returns null when the materializer holds no instrumentation; otherwise it defers to
        // accessByClass, which an ensemble extends to its members.
        final AkkaStreamInstrumentation instrumentation = materializer.cnmInstrumentation();
        if (instrumentation != null) {
            return instrumentation.accessByClass(clazz);
        } else {
            return null;
        }
    }

    public static <T> boolean exists(final Materializer materializer, final Class<T> clazz) {
        return access(materializer, clazz) != null;
    }

    /**
     * Like access, but throws IllegalArgumentException with the class's simple name instead of
     * returning null.
     */
    public static <T> T get(final Materializer materializer, final Class<T> clazz) {
        final T ret = access(materializer, clazz);
        if (ret != null) {
            return ret;
        } else {
            throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + clazz.getSimpleName() + "]");
        }
    }

    public static boolean isEnabled(final Materializer materializer) {
        // Every instrumentation is an AkkaStreamInstrumentation, so this yields the top-level one
        // held by the materializer, the ensemble itself when several are active, and then asks
        // whether it is enabled.
        final AkkaStreamInstrumentation akkaStream = access(materializer, AkkaStreamInstrumentation.class);
        return akkaStream != null && akkaStream.isEnabled();
    }


    /* Disable exception */

    public static final class DisabledException extends Exception {
        /**
         * The message is the reason that createFor logs; a zero-length one suppresses the log
         * line.
         */
        public DisabledException(final String cause) {
            super(cause);
        }
    }


    /* Self access */
    public <T> T accessByClass(final Class<T> clazz) {
        // Matches only this object; AkkaStreamEnsemble overrides it to search its members too.
        if (clazz.isInstance(this)) {
            return (T) this;
        } else {
            return null;
        }
    }


    /* Current instrumentation */

    final private static ThreadLocal<AkkaStreamInstrumentation> current = new ThreadLocal<>();

    /**
     * Stores the value for the calling thread only; other threads keep their own.
     */
    public static void setCurrent(final AkkaStreamInstrumentation instrumentation) {
        current.set(instrumentation);
    }

    public static AkkaStreamInstrumentation getCurrent() {
        return current.get();
    }

    /**
     * Removes the entry rather than setting null, so the thread keeps no reference to the
     * instrumentation.
     */
    public static void clearCurrent() {
        current.remove();
    }


    /* Lifecycle */

    public boolean isEnabled() {
        // Enabled by default. An override returning false makes AkkaStreamEnsemble.create drop the
        // instrumentation and shrink the slot count.
        return true;
    }

    public List<String> dependencies() {
        // Names used by the ensemble's topological sort to order its members; the default declares
        // none.
        return Collections.emptyList();
    }


    /* Materialization */


    public abstract Object materializeStarted(final Graph<ClosedShape, ?> graph,
                                              final Attributes attributes,
                                              final String name);

    public abstract Object subMaterializeStarted(final GraphStageLogic stage,
                                                 final Graph<ClosedShape, ?> graph,
                                                 final Attributes attributes,
                                                 final String name);

    public abstract void stageMaterialized(final GraphStageLogic stage,
                                           final String kind,
                                           final Object metadata);

    public abstract void connectionMaterialized(final Connection connection);

    public abstract void inputBoundaryMaterialized(final GraphStageLogic stage,
                                                   final String phase,
                                                   final Publisher<?> boundary,
                                                   final Object metadata);

    public abstract void outputBoundaryMaterialized(final GraphStageLogic stage,
                                                    final String phase,
                                                    final Publisher<?> boundary,
                                                    final Object metadata);

    public abstract void materializeCompleted(final Object metadata);


    /* Interpreter */


    public abstract Object elementPulled(final Connection connection);

    public abstract Object processPullStarted(final Connection connection,
                                              final Object metadata);

    public abstract void processPullCompleted(final Connection connection,
                                              final Object metadata);

    public abstract Object elementPushed(final Connection connection,
                                         final Object element);

    public abstract Object processPushStarted(final Connection connection,
                                              final Object element,
                                              final Object metadata);

    public abstract void processPushCompleted(final Connection connection,
                                              final Object metadata);

    public abstract void elementGrabbed(final Connection connection,
                                        final Object element,
                                        final Object metadata);

    public abstract Object boundaryEventScheduled(final GraphStageLogic stage,
                                                  final Object boundaryEvent);

    public abstract Object boundaryEventStarted(final GraphStageLogic stage,
                                                final Object boundaryEvent,
                                                final Object metadata);

    public abstract void boundaryEventCompleted(final GraphStageLogic stage,
                                                final Object boundaryEvent,
                                                final Object metadata);

    public abstract void boundaryEventCanceled(final GraphStageLogic stage,
                                               final Object boundaryEvent,
                                               final Object metadata);

    public abstract Object suspendContext();

    public abstract void resumeContext(final Object metadata);

    public abstract Object bufferEnqueued(final Object element);

    public abstract void bufferDequeued(final Object element,
                                        final Object metadata);

    public abstract Object connectionCompleted(final Connection connection);

    public abstract Object onUpstreamFinishStarted(final Connection connection,
                                                   final Object metadata);


    public abstract void onUpstreamFinishCompleted(final Connection connection,
                                                   final Object metadata);

    public abstract void stageFailed(final GraphStageLogic stage,
                                     final Throwable cause);

    public abstract Object connectionFailed(final Connection connection,
                                            final Throwable cause);

    public abstract Object onUpstreamFailureStarted(final Connection connection,
                                                    final Throwable cause,
                                                    final Object metadata);

    public abstract void onUpstreamFailureCompleted(final Connection connection,
                                                    final Throwable cause,
                                                    final Object metadata);

    public abstract Object connectionCanceled(final Connection connection,
                                              final Throwable cause);

    public abstract Object onDownstreamFinishStarted(final Connection connection,
                                                     final Throwable cause,
                                                     final Object metadata);

    public abstract void onDownstreamFinishCompleted(final Connection connection,
                                                     final Throwable cause,
                                                     final Object metadata);

    public abstract void stageFinalized(final GraphStageLogic stage);

}
