// Stand-in for the larger program's event: keeps its listeners and calls each on fireEvent.
package com.ti.debug.engine.events.impl;

import com.ti.debug.engine.events.types.IObjectEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ObjectEvent<T> implements IObjectEvent<T> {
    @Override
    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public void fireEvent(T value) {
        for (Consumer<T> listener : listeners) {
            listener.accept(value);
        }
    }

    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
}
