// Stand-in for the host's Akka Graph: a bare type.
package akka.stream;

public interface Graph<S, M> {
}
