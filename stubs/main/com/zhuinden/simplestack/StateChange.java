/*
 * Carries no direction, unlike the library's StateChange, which reports one.
 */
package com.zhuinden.simplestack;

/**
 * A stand-in for simple-stack's StateChange: the history before and after one change.
 */
public class StateChange {

    private final History previous;
    private final History next;

    StateChange(History previous, History next) {
        this.previous = previous;
        this.next = next;
    }

    public <T> T topNewKey() {
        return next.top();
    }

    public boolean isTopNewKeyEqualToPrevious() {
        Object previousKey = previous.top();
        return previousKey != null && previousKey.equals(next.top());
    }
}
