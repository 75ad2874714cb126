// Stand-in for the host's Akka ClosedShape: a bare type.
package akka.stream;

public final class ClosedShape {
}
