/*
 * Stand-in for Google Analytics' hit builders: each builds a hit's fields under their "&" names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> fields = new HashMap<>();

        HitBuilder(String hitType) {
            fields.put("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        public final T set(String name, String value) {
            fields.put(name, value);
            return (T) this;
        }

        public final Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static final class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    /**
     * This EventBuilder offers only category and action, while the library's EventBuilder also has
     * setters such as setLabel and setValue.
     */
    public static final class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }
    }
}
