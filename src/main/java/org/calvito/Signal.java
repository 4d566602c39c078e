package org.calvito;

import java.util.Observable;

public class Signal extends Observable {
    @Override
    public boolean hasChanged() {
        return true;
    }
}
