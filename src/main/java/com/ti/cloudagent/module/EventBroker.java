/*
 * Client for the agent's event broker module, reached on the port the agent hands out. fireEvent
 * and registerData send a name plus a value of one of four types as a two-element argument array,
 * and their futures finish with no value once the module replies. fetchData asks for named data
 * and pulls the reply's "data" field out as the requested class. onEvent keeps one typed event per
 * name, built from the connection's event for that name and a translator that reads its "data"
 * field. Only JSONObject, JSONArray, String and Integer are handled; any other class raises
 * JSONException.
 */
package com.ti.cloudagent.module;

import com.ti.cloudagent.communication.IJSONDataEventTranslator;
import com.ti.cloudagent.communication.JSONInterface;
import com.ti.cloudagent.communication.ObjectEventAdapter;
import com.ti.debug.engine.events.types.IObjectEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBroker {

    public EventBroker(int port) {
        connection = new JSONInterface(port, "EventBroker", null);
    }

    public void close() {
        connection.close();
    }

    /**
     * The four fireEvent overloads send the same command and differ only in the type of value put
     * into the array.
     */
    public CompletableFuture<Void> fireEvent(String eventName, JSONObject data) {
        JSONArray args = new JSONArray();
        args.put(eventName);
        args.put(data);
        return connection.call("fireEvent", args).thenApply(r -> null);
    }

    public CompletableFuture<Void> fireEvent(String eventName, JSONArray data) {
        JSONArray args = new JSONArray();
        args.put(eventName);
        args.put(data);
        return connection.call("fireEvent", args).thenApply(r -> null);
    }

    public CompletableFuture<Void> fireEvent(String eventName, String data) {
        JSONArray args = new JSONArray();
        args.put(eventName);
        args.put(data);
        return connection.call("fireEvent", args).thenApply(r -> null);
    }

    public CompletableFuture<Void> fireEvent(String eventName, int data) {
        JSONArray args = new JSONArray();
        args.put(eventName);
        args.put(data);
        return connection.call("fireEvent", args).thenApply(r -> null);
    }

    /**
     * As with fireEvent, these overloads differ only in the type of the stored value.
     */
    public CompletableFuture<Void> registerData(String dataName, JSONObject data) {
        JSONArray args = new JSONArray();
        args.put(dataName);
        args.put(data);
        return connection.call("registerData", args).thenApply(r -> null);
    }

    public CompletableFuture<Void> registerData(String dataName, JSONArray data) {
        JSONArray args = new JSONArray();
        args.put(dataName);
        args.put(data);
        return connection.call("registerData", args).thenApply(r -> null);
    }

    public CompletableFuture<Void> registerData(String dataName, String data) {
        JSONArray args = new JSONArray();
        args.put(dataName);
        args.put(data);
        return connection.call("registerData", args).thenApply(r -> null);
    }

    public CompletableFuture<Void> registerData(String dataName, int data) {
        JSONArray args = new JSONArray();
        args.put(dataName);
        args.put(data);
        return connection.call("registerData", args).thenApply(r -> null);
    }

    /**
     * The request is sent for any type; an unsupported class fails the returned future only when
     * the reply arrives. For String.class and a reply {"data":"on"}, the result is "on".
     */
    public <T> CompletableFuture<T> fetchData(String dataName, Class<T> type) {
        JSONArray args = new JSONArray();
        args.put(dataName);
        return connection.call("fetchData", args)
            .thenApply(response -> {
                if (type == JSONObject.class) {
                    return (T)response.getJSONObject("data");
                }
                else if (type == JSONArray.class ) {
                    return (T)response.getJSONArray("data");
                }
                else if (type == String.class) {
                    return (T)response.getString("data");
                }
                else if (type == Integer.class) {
                    // getInt returns an int; casting through Object boxes it to Integer before the
                    // unchecked cast to T.
                    return (T)(Object)response.getInt("data");
                }
                else {
                    throw new JSONException("Unsupported type");
                }
            });
    }

    /**
     * The first call for a name fixes the translator; a later call with another class gets the
     * same cached event object, cast to the new type.
     */
    public <T> IObjectEvent<T> onEvent(String eventName, Class<T> type) {
        @SuppressWarnings("unchecked")
        IObjectEvent<T> event = (IObjectEvent<T>)events.get(eventName);
        if (null == event) {
            synchronized(this) {
                event = (IObjectEvent<T>)events.get(eventName);
                if (null == event) {
                    // createTranslator throws for an unsupported class before anything is cached,
                    // so the exception reaches the caller of onEvent directly.
                    event = new ObjectEventAdapter<T>(connection.onEvent(eventName), createTranslator(type));
                    events.put(eventName, event);
                }
            }
        }
        return event;
    }

    /**
     * Each translator reads the "data" field of an event message in a single type; the unchecked
     * casts hold because type selects the branch.
     */
    private <T> IJSONDataEventTranslator<T> createTranslator(Class<T> type) {
        if (type == JSONObject.class) {
            return (IJSONDataEventTranslator<T>) new IJSONDataEventTranslator<JSONObject>() {
                @Override
                public JSONObject translate(JSONObject event) {
                    return event.getJSONObject("data");
                }
            };
        }
        else if (type == JSONArray.class) {
            return (IJSONDataEventTranslator<T>) new IJSONDataEventTranslator<JSONArray>() {
                @Override
                public JSONArray translate(JSONObject event) {
                    return event.getJSONArray("data");
                }
            };
        }
        else if (type == String.class) {
            return (IJSONDataEventTranslator<T>) new IJSONDataEventTranslator<String>() {
                @Override
                public String translate(JSONObject event) {
                    return event.getString("data");
                }
            };
        }
        else if (type == Integer.class) {
            return (IJSONDataEventTranslator<T>) new IJSONDataEventTranslator<Integer>() {
                @Override
                public Integer translate(JSONObject event) {
                    return event.getInt("data");
                }
            };
        }
        else {
            throw new JSONException("Unsupported type");
        }
    }

    private JSONInterface connection;
    /**
     * Keyed by event name; the synchronized map plus the lock in onEvent keep one adapter per
     * name.
     */
    private Map<String, IObjectEvent<?>> events = Collections.synchronizedMap(new HashMap<>());
}
