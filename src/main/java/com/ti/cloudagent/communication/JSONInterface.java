/*
 * Runs a JSON request/response protocol with one agent module over a socket. call gives each
 * request a new id, stores a pending future under that id in outstanding, and sends {"command",
 * "id", "data"}. A thread started by the constructor reads replies until the socket closes and
 * routes each one by its key. A "response" completes the matching future with its data, an "error"
 * fails it, and an "event" fires the ObjectEvent that onEvent registered for that name. When
 * reading throws, every pending future fails with that error, and the optional callback runs as
 * the thread ends.
 */
package com.ti.cloudagent.communication;

import com.ti.cloudagent.ISimpleEventCallback;
import com.ti.debug.engine.events.impl.ObjectEvent;
import com.ti.debug.engine.events.types.IObjectEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONInterface {
    private Socket socket;
    
    /**
     * 
     * @param port port of the module to connect to
     * @param name name of the module, used for the socket and the handler thread
     * @param callback - optional, can be null; invoked when the response handler thread ends.
     */
    public JSONInterface(int port, String name, ISimpleEventCallback callback) {
        // The socket is opened before the reader thread starts, so handleIncoming always has a
        // socket to read from.
        socket = new Socket(port, name);
        new Thread(
            new Runnable() {

                @Override
                public void run() {
                    try {
                        handleIncoming();
                    } finally {
                        // Placed in finally so the callback runs however handleIncoming returns.
                        if(callback!=null) {
                            callback.handleEvent();
                        }
                        
                    }
                }
            }, "JSON response handler: " + name).start();
    }
    
    public CompletableFuture<JSONObject> call(String method, JSONArray data) {
        // Ids start at 0 and rise by one per call; the id is what matches each reply to its
        // request.
        int id = nextId.getAndIncrement();
        // Registered before sending, so a reply that arrives at once still finds its future.
        var result = createPromise(id);
        send(buildMessage(method, data, id));
        // All pending futures, this one included, fail with the closed-module JSONException that
        // Agent checks for its retry.
        if (socket.isClosed()) {
            // no response can arrive on a closed socket, so fail the pending promises
            handleFatal(new JSONException("Module Closed"));
        }
        return result;
    }
    
    /**
     * Returns one shared ObjectEvent per name and creates it under the lock on first use; messages
     * for a name never requested here are dropped.
     */
    public IObjectEvent<JSONObject> onEvent(String eventName) {
        ObjectEvent<JSONObject> event = events.get(eventName);
        if (null == event) {
            synchronized(this) {
                event = events.get(eventName);
                if (null == event) {
                    event = new ObjectEvent<JSONObject>();
                    events.put(eventName, event);
                }
            }
        }
        return event;
    }
    
    public void close() {
        socket.close();
    }
    
    private Map<String, ObjectEvent<JSONObject>> events = Collections.synchronizedMap(new HashMap<>());
    private final AtomicInteger nextId = new AtomicInteger();
    /**
     * Not final, because handleFatal replaces the map; it is read or swapped only inside
     * synchronized methods or blocks.
     */
    private Map<Integer, CompletableFuture<JSONObject>> outstanding = Collections.synchronizedMap(new HashMap<>());
    
    private synchronized CompletableFuture<JSONObject> createPromise(int id) {
        var result = new CompletableFuture<JSONObject>();
        outstanding.put(id, result);
        return result;
    }
    
    private synchronized CompletableFuture<JSONObject> fetchPromise(int id) {
        var promise = outstanding.get(id);
        // Removing the entry means each id is completed at most once.
        outstanding.remove(id);
        return promise;
    }
    
    private void send(String message) {
        socket.send(message);
    }
    
    /**
     * For call("identifyProbe", [7]) with id 3, this gives a JSON object with command
     * "identifyProbe", id 3 and data [7].
     */
    private String buildMessage(String method, JSONArray data, int id) {
        JSONObject message = new JSONObject();
        message.put("command", method);
        message.put("id", id);
        message.put("data", data);
        return message.toString();
    }
    
    private void handleIncoming() {
        try {
            // Any exception from receive or from parsing ends the loop and fails all pending
            // futures; a closed socket ends the loop without doing that.
            while(!socket.isClosed()) {
                JSONObject message = new JSONObject(socket.receive());
                handleMessage(message);
            }
        } catch (Throwable e) {
            handleFatal(e);
        }
    }
    
    private void handleMessage(JSONObject message) {
        try {
            // Keys are tested in this order, so a message holding both "response" and "error" is
            // treated as a response. An exception while handling one message is printed, and the
            // loop goes on.
            if (isResponse(message)) {
                handleResponse(message);
            }
            else if (isError(message)) {
                handleError(message);
            }
            else if (isEvent(message)) {
                handleEvent(message);
            }
            else {
                assert(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    private boolean isResponse(JSONObject message) {
        return message.has("response");
    }
    
    private boolean isError(JSONObject message) {
        return message.has("error");
    }
    
    private boolean isEvent(JSONObject message) {
        return message.has("event");
    }
    
    private void handleResponse(JSONObject response) {
        // The "response" value is the request id; with no "data", the future completes with null.
        int id = response.getInt("response");
        JSONObject data = null;
        if (response.has("data")) {
            data = response.getJSONObject("data");
        }
        var promise = fetchPromise(id);
        promise.complete(data);
    }
    
    private void handleError(JSONObject error) {
        int id = error.getInt("error");
        String message;
        Object data = error.get("data");
        // For {"error":4,"data":{"message":"bad id"}}, request 4 fails with JSONException("bad
        // id"); a data value without a message is used in its string form.
        if (data instanceof JSONObject && ((JSONObject)data).has("message")) {
            message = ((JSONObject)data).getString("message");
        }
        else {
            message = data.toString();
        }
        var promise = fetchPromise(id);
        promise.completeExceptionally(new JSONException(message));
    }
    
    private void handleEvent(JSONObject event) {
        String eventName = event.getString("event");
        ObjectEvent<JSONObject> eventObj = events.get(eventName);
        if (null != eventObj) {
            JSONObject data = null;
            if (event.has("data")) {
                data = event.getJSONObject("data");
            }
            eventObj.fireEvent(data);
        }
    }
    
    private void handleFatal(Throwable e) {
        Collection<CompletableFuture<JSONObject>> allPromises;
        // Swapping the map under the lock keeps futures created afterwards from being failed; the
        // old ones are completed outside the lock.
        synchronized(this) {
            allPromises = outstanding.values();
            outstanding = Collections.synchronizedMap(new HashMap<Integer, CompletableFuture<JSONObject>>());
        }
        for (var promise : allPromises) {
            promise.completeExceptionally(e);
        }
    }
    
}
