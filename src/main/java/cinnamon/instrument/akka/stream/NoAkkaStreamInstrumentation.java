/*
 * A single shared do-nothing instrumentation that reports itself disabled; create always returns
 * that instance, and the private constructor prevents any others.
 */
package cinnamon.instrument.akka.stream;

public final class NoAkkaStreamInstrumentation extends EmptyAkkaStreamInstrumentation {
    private static final AkkaStreamInstrumentation INSTANCE = new NoAkkaStreamInstrumentation();

    public static AkkaStreamInstrumentation create() {
        return INSTANCE;
    }

    private NoAkkaStreamInstrumentation() {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

}
