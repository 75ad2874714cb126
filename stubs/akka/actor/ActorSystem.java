// Stand-in for the host's Akka ActorSystem: only the members this library calls. Not Akka.
package akka.actor;

import akka.event.EventStream;

import com.typesafe.config.Config;

public class ActorSystem {

    /** Stand-in for the system's settings: the config it was created with. */
    public static final class Settings {
        private final Config config;

        Settings(final Config config) {
            this.config = config;
        }

        public Config config() {
            return config;
        }
    }

    private final Settings settings;
    private final EventStream eventStream = new EventStream();
    private final DynamicAccess dynamicAccess = new DynamicAccess(ActorSystem.class.getClassLoader());

    private ActorSystem(final Config config) {
        this.settings = new Settings(config);
    }

    public static ActorSystem create(final String name, final Config config) {
        return new ActorSystem(config);
    }

    public Settings settings() {
        return settings;
    }

    /** The host's internal view of the system; in this stand-in, the system itself. */
    public ActorSystem systemImpl() {
        return this;
    }

    public DynamicAccess dynamicAccess() {
        return dynamicAccess;
    }

    public EventStream eventStream() {
        return eventStream;
    }
}
