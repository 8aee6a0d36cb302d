package com.ti.cloudagent.communication;

import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.ISimpleEvent;

import org.json.JSONObject;

/**
 * Tells its listeners of each event of the wrapped JSON event, without its data.
 */
public class SimpleEventAdapter implements ISimpleEvent {
    public SimpleEventAdapter(IObjectEvent<JSONObject> event) {
        this.event = event;
    }

    @Override
    public void addListener(Runnable listener) {
        event.addListener(data -> listener.run());
    }

    private final IObjectEvent<JSONObject> event;
}
