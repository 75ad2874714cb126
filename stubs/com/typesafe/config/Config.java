// Stand-in for Typesafe Config: answers from a map of path to value given when it is created.
package com.typesafe.config;

import java.util.List;
import java.util.Map;

public class Config {
    private final Map<String, Object> values;

    public Config(final Map<String, Object> values) {
        this.values = values;
    }

    public boolean hasPath(final String path) {
        return values.get(path) != null;
    }

    @SuppressWarnings("unchecked")
    public List<String> getStringList(final String path) {
        return (List<String>) values.get(path);
    }
}
