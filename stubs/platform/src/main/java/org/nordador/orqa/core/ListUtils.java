/*
 * Stands in for the automation platform's list helpers.
 */
package org.nordador.orqa.core;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {

    public static class ListBuilder<T> {
        private final List<T> items = new ArrayList<>();

        public ListBuilder<T> a(T item) {
            items.add(item);
            return this;
        }

        public ListBuilder<T> all(T[] all) {
            items.addAll(Arrays.asList(all));
            return this;
        }

        @SuppressWarnings("unchecked")
        public T[] buildArray(Class<T> type) {
            return items.toArray((T[]) Array.newInstance(type, items.size()));
        }
    }
}
