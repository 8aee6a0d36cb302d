package com.ti.cloudagent.communication;

import org.json.JSONObject;

/**
 * Turns the JSON data of an event into the value that listeners receive.
 */
public interface IJSONDataEventTranslator<T> {
    T translate(JSONObject event);
}
