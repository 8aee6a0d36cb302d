// Stand-in for the larger program's event type: an event without a value.
package com.ti.debug.engine.events.types;

public interface ISimpleEvent {
    void addListener(Runnable listener);
}
