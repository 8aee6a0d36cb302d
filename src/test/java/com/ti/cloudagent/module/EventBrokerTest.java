package com.ti.cloudagent.module;

import static org.junit.jupiter.api.Assertions.*;

import com.ti.cloudagent.Agent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class EventBrokerTest {
    static EventBroker broker;
    static EventBroker other;

    @BeforeAll
    static void createBrokers() throws Exception {
        Agent agent = Agent.instance().get();
        broker = agent.createEventBroker().get();
        other = agent.createEventBroker().get();
    }

    @Test
    void listenerGetsWhatAnotherBrokerFires() throws Exception {
        var object = new CompletableFuture<JSONObject>();
        var array = new CompletableFuture<JSONArray>();
        var string = new CompletableFuture<String>();
        var number = new CompletableFuture<Integer>();
        broker.onEvent("object", JSONObject.class).addListener(object::complete);
        broker.onEvent("array", JSONArray.class).addListener(array::complete);
        broker.onEvent("string", String.class).addListener(string::complete);
        broker.onEvent("number", Integer.class).addListener(number::complete);

        other.fireEvent("object", new JSONObject().put("a", 1)).get();
        other.fireEvent("array", new JSONArray().put("b")).get();
        other.fireEvent("string", "c").get();
        other.fireEvent("number", 4).get();

        assertEquals(1, object.get().getInt("a"));
        assertEquals("b", array.get().getString(0));
        assertEquals("c", string.get());
        assertEquals(4, number.get());
    }

    @Test
    void registeredDataIsFetchedBack() throws Exception {
        broker.registerData("object", new JSONObject().put("a", 1)).get();
        broker.registerData("array", new JSONArray().put("b")).get();
        broker.registerData("string", "c").get();
        broker.registerData("number", 4).get();

        assertEquals(1, other.fetchData("object", JSONObject.class).get().getInt("a"));
        assertEquals("b", other.fetchData("array", JSONArray.class).get().getString(0));
        assertEquals("c", other.fetchData("string", String.class).get());
        assertEquals(4, other.fetchData("number", Integer.class).get());
    }

    @Test
    void fetchOfUnregisteredNameFails() {
        var e = assertThrows(ExecutionException.class, () -> broker.fetchData("never", String.class).get());
        assertEquals("No data registered under: never", e.getCause().getMessage());
    }

    @Test
    void unsupportedTypeFails() throws Exception {
        broker.registerData("double", 1).get();
        var e = assertThrows(ExecutionException.class, () -> broker.fetchData("double", Double.class).get());
        assertInstanceOf(JSONException.class, e.getCause());
        assertEquals("Unsupported type", e.getCause().getMessage());
        var thrown = assertThrows(JSONException.class, () -> broker.onEvent("double", Double.class));
        assertEquals("Unsupported type", thrown.getMessage());
    }
}
