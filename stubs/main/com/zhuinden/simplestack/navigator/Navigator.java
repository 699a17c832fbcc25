package com.zhuinden.simplestack.navigator;

import android.app.Activity;
import android.view.ViewGroup;

import com.zhuinden.simplestack.Backstack;
import com.zhuinden.simplestack.History;
import com.zhuinden.simplestack.StateChanger;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A stand-in for simple-stack's Navigator: installs a backstack with an initial history and hands
 * its changes to the configured StateChanger, and goes back in it on the back key.
 */
public class Navigator {

    private static final Map<Activity, Backstack> BACKSTACKS = new WeakHashMap<>();

    /** Goes back in the activity's backstack; false when there is nothing to go back to. */
    public static boolean onBackPressed(Activity activity) {
        Backstack backstack = BACKSTACKS.get(activity);
        return backstack != null && backstack.goBack();
    }

    public static Installer configure() {
        return new Installer();
    }

    public static class Installer {

        private StateChanger stateChanger;

        public Installer setStateChanger(StateChanger stateChanger) {
            this.stateChanger = stateChanger;
            return this;
        }

        /**
         * The container is ignored and a null state changer applies nothing, whereas the library
         * then uses its default state changer in that container.
         */
        public Backstack install(Activity activity, ViewGroup container, History history) {
            Backstack backstack = new Backstack(history);
            backstack.setStateChanger(stateChanger);
            BACKSTACKS.put(activity, backstack);
            return backstack;
        }
    }
}
