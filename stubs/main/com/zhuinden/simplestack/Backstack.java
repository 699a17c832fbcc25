package com.zhuinden.simplestack;

/**
 * A stand-in for simple-stack's Backstack: it keeps the history and hands a pending change to the
 * StateChanger, taking on the new history only when the change completes.
 */
public class Backstack {

    private History history = History.EMPTY;
    /**
     * Holds only one waiting change, so a newer request replaces it, while the library queues
     * every pending change in order.
     */
    private History pending;
    private StateChanger stateChanger;
    private boolean changing;

    public Backstack(History initial) {
        pending = initial;
    }

    public void setStateChanger(StateChanger stateChanger) {
        this.stateChanger = stateChanger;
        next();
    }

    /** Removes the top key; false when it is the only one. */
    public boolean goBack() {
        if (history.size() <= 1) {
            return false;
        }
        pending = history.withoutTop();
        next();
        return true;
    }

    private void next() {
        if (changing || stateChanger == null || pending == null)
            return;
        History target = pending;
        pending = null;
        changing = true;
        stateChanger.handleStateChange(new StateChange(history, target), () -> {
            history = target;
            changing = false;
            next();
        });
    }
}
