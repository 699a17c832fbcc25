package com.zhuinden.simplestack;

import java.util.Collections;
import java.util.List;

/**
 * A stand-in for simple-stack's History: an unmodifiable list of keys, the last one on top.
 */
public class History {

    static final History EMPTY = new History(Collections.emptyList());

    private final List<Object> keys;

    private History(List<Object> keys) {
        this.keys = keys;
    }

    public static History single(Object key) {
        return new History(Collections.singletonList(key));
    }

    int size() {
        return keys.size();
    }

    History withoutTop() {
        return new History(keys.subList(0, keys.size() - 1));
    }

    @SuppressWarnings("unchecked")
    <T> T top() {
        return keys.isEmpty() ? null : (T) keys.get(keys.size() - 1);
    }
}
