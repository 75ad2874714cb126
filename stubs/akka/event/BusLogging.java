// Stand-in for the host's Akka BusLogging: fills "{}" with the argument and publishes
// "[LEVEL] [logSource] message" on the event stream.
package akka.event;

public class BusLogging {
    private final EventStream bus;
    private final String logSource;

    public BusLogging(final EventStream bus, final String logSource, final Class<?> logClass) {
        this.bus = bus;
        this.logSource = logSource;
    }

    public void debug(final String message) {
        log("DEBUG", message);
    }

    public void info(final String template, final Object arg) {
        log("INFO", format(template, arg));
    }

    public void warning(final String template, final Object arg) {
        log("WARNING", format(template, arg));
    }

    public void error(final String template, final Object arg) {
        log("ERROR", format(template, arg));
    }

    private static String format(final String template, final Object arg) {
        final int at = template.indexOf("{}");
        return at < 0 ? template : template.substring(0, at) + arg + template.substring(at + 2);
    }

    /**
     * Publishes every level as a plain string, unlike Akka, which first checks that the level is
     * enabled and publishes LogEvent objects.
     */
    private void log(final String level, final String message) {
        bus.publish("[" + level + "] [" + logSource + "] " + message);
    }
}
