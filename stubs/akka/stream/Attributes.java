// Stand-in for the host's Akka Attributes: a bare type.
package akka.stream;

public final class Attributes {
}
