// Stand-in for the larger program's event type: an event that hands its listeners a value.
package com.ti.debug.engine.events.types;

import java.util.function.Consumer;

public interface IObjectEvent<T> {
    void addListener(Consumer<T> listener);
}
