package com.zhuinden.simplestack;

/**
 * A stand-in for simple-stack's StateChanger: it applies each state change the backstack hands
 * it, and calls the callback once done.
 */
public interface StateChanger {

    interface Callback {
        void stateChangeComplete();
    }

    void handleStateChange(StateChange stateChange, Callback completionCallback);
}
