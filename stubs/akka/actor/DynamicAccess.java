// Stand-in for the host's Akka DynamicAccess: gives the class loader that the system loads classes through.
package akka.actor;

public final class DynamicAccess {
    private final ClassLoader classLoader;

    DynamicAccess(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader classLoader() {
        return classLoader;
    }
}
