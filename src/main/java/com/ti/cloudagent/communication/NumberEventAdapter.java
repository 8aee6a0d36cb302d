package com.ti.cloudagent.communication;

import com.ti.debug.engine.events.types.INumberEvent;
import com.ti.debug.engine.events.types.IObjectEvent;

import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * Gives its listeners the int stored under the key in each event's data.
 */
public class NumberEventAdapter implements INumberEvent {
    public NumberEventAdapter(IObjectEvent<JSONObject> event, String key) {
        this.event = event;
        this.key = key;
    }

    @Override
    public void addListener(IntConsumer listener) {
        event.addListener(data -> listener.accept(data.getInt(key)));
    }

    private final IObjectEvent<JSONObject> event;
    private final String key;
}
