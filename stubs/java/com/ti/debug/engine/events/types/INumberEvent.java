// Stand-in for the larger program's event type: an event that hands its listeners an int.
package com.ti.debug.engine.events.types;

import java.util.function.IntConsumer;

public interface INumberEvent {
    void addListener(IntConsumer listener);
}
