// Stand-in for the host's Akka Materializer: carries the instrumentation the host attached to it.
package akka.stream;

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;

public class Materializer {
    private final AkkaStreamInstrumentation instrumentation;

    public Materializer(final AkkaStreamInstrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public AkkaStreamInstrumentation cnmInstrumentation() {
        return instrumentation;
    }
}
