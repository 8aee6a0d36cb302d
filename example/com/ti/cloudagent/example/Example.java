package com.ti.cloudagent.example;

import com.ti.cloudagent.Agent;
import com.ti.cloudagent.module.DeviceDetector;
import com.ti.cloudagent.module.EventBroker;

import java.util.concurrent.CompletableFuture;

/**
 * Example of the library's use: an event fired and heard, data registered and fetched back, the
 * debug probes listed and the first one identified. Run it with ti.baseDir pointing at the folder
 * that holds cloudagent/ (see the README).
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Agent agent = Agent.instance().get();

        EventBroker broker = agent.createEventBroker().get();
        var greeting = new CompletableFuture<String>();
        broker.onEvent("greeting", String.class).addListener(greeting::complete);
        broker.fireEvent("greeting", "hello").get();
        System.out.println("Event received: " + greeting.get());

        broker.registerData("answer", 42).get();
        System.out.println("Data fetched back: " + broker.fetchData("answer", Integer.class).get());

        DeviceDetector detector = agent.createDeviceDetector().get();
        var probes = detector.detectDebugProbes().get().probes;
        for (var probe : probes) {
            System.out.println("Probe " + probe.id + ": " + probe.connectionXml + ", serial " + probe.serialNumber);
        }
        detector.identifyProbe(probes.get(0)).get();
        System.out.println("Identified probe " + probes.get(0).id);

        // The agent's connection stays open and its reader thread would keep the JVM running.
        System.exit(0);
    }
}
