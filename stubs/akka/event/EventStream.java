// Stand-in for the host's Akka EventStream: every published log line goes to standard output.
package akka.event;

public class EventStream {
    public void publish(final String line) {
        System.out.println(line);
    }
}
