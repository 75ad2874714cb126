package cinnamon.shaded.datastructure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Lists {

    private Lists() {

    }

    /**
     * Returns a new list in which each item comes after every item whose class name is among its
     * dependencies. Items free of such a constraint keep their given order, and names of classes
     * that are not in the list are ignored. A dependency cycle throws an IllegalArgumentException
     * naming the classes on it.
     */
    public static <T> List<T> topologicalSortByClassName(final List<T> items,
                                                         final Function<T, List<String>> dependencies) {
        final List<T> remaining = new ArrayList<>(items);
        final List<T> sorted = new ArrayList<>(items.size());
        while (!remaining.isEmpty()) {
            // The first remaining item in given order that waits for no other remaining item.
            int next = 0;
            while (next < remaining.size() && blocker(remaining.get(next), remaining, dependencies) != null) {
                next++;
            }
            if (next == remaining.size()) {
                throw new IllegalArgumentException("Dependency cycle between " + cycle(remaining, dependencies));
            }
            sorted.add(remaining.remove(next));
        }
        return sorted;
    }

    /**
     * The first other remaining item that the given item depends on, or null.
     */
    private static <T> T blocker(final T item,
                                 final List<T> remaining,
                                 final Function<T, List<String>> dependencies) {
        final List<String> names = dependencies.apply(item);
        for (final T other : remaining) {
            if (other != item && names.contains(other.getClass().getName())) {
                return other;
            }
        }
        return null;
    }

    /**
     * Every remaining item waits for another, so following the waits from any item comes back
     * to an item already seen: the items from there on form a cycle.
     */
    private static <T> List<String> cycle(final List<T> remaining,
                                          final Function<T, List<String>> dependencies) {
        final List<T> path = new ArrayList<>();
        T item = remaining.get(0);
        while (!path.contains(item)) {
            path.add(item);
            item = blocker(item, remaining, dependencies);
        }
        final List<String> names = new ArrayList<>();
        for (final T member : path.subList(path.indexOf(item), path.size())) {
            names.add(member.getClass().getName());
        }
        return names;
    }

}
