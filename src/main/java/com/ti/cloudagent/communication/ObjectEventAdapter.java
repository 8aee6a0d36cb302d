package com.ti.cloudagent.communication;

import com.ti.debug.engine.events.types.IObjectEvent;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Passes each event of the wrapped JSON event on to its listeners, translated.
 */
public class ObjectEventAdapter<T> implements IObjectEvent<T> {
    public ObjectEventAdapter(IObjectEvent<JSONObject> event, IJSONDataEventTranslator<T> translator) {
        this.event = event;
        this.translator = translator;
    }

    @Override
    public void addListener(Consumer<T> listener) {
        event.addListener(data -> listener.accept(translator.translate(data)));
    }

    private final IObjectEvent<JSONObject> event;
    private final IJSONDataEventTranslator<T> translator;
}
