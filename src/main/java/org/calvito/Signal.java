package org.calvito;

import java.util.Observable;

public class Signal extends Observable {
    @Override
    public boolean hasChanged() {
        // Callers polling hasChanged() always see true; notification relies on setChanged below.
        return true;
    }

    // Observable.notifyObservers reads its own flag, not hasChanged(), so set it for every call.
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
