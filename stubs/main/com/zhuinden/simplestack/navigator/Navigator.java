package com.zhuinden.simplestack.navigator;

import android.app.Activity;
import android.view.ViewGroup;

import com.zhuinden.simplestack.Backstack;
import com.zhuinden.simplestack.History;
import com.zhuinden.simplestack.StateChanger;

/**
 * A stand-in for simple-stack's Navigator: installs a backstack with an initial history and hands
 * its changes to the configured StateChanger.
 */
public class Navigator {

    public static Installer configure() {
        return new Installer();
    }

    public static class Installer {

        private StateChanger stateChanger;

        public Installer setStateChanger(StateChanger stateChanger) {
            this.stateChanger = stateChanger;
            return this;
        }

        public Backstack install(Activity activity, ViewGroup container, History history) {
            Backstack backstack = new Backstack(history);
            backstack.setStateChanger(stateChanger);
            return backstack;
        }
    }
}
