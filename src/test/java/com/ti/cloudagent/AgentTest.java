package com.ti.cloudagent;

import static org.junit.jupiter.api.Assertions.*;

import com.ti.cloudagent.communication.JSONInterface;
import com.ti.debug.engine.cce.CCEDebugEngine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the stand-in agent in stubs/cloudagent. The failed start runs first, while no
 * agent has been started in this JVM.
 */
@Timeout(30)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentTest {
    @Test
    @Order(1)
    void failedStartReportsStderr(@TempDir Path baseDir) throws Exception {
        Path script = Files.createDirectories(baseDir.resolve("cloudagent")).resolve("ticloudagent.sh");
        Files.writeString(script, "#!/bin/sh\necho 'no agent here' >&2\nexit 1\n");
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        String stubs = System.setProperty("ti.baseDir", baseDir.toString());
        try {
            IOException e = assertThrows(IOException.class, Agent::instance);
            assertTrue(e.getMessage().startsWith("Cloud Agent failed to start: no agent here"), e.getMessage());
        } finally {
            System.setProperty("ti.baseDir", stubs);
        }
    }

    @Test
    void instanceIsSharedAndHoldsTheDSPort() throws Exception {
        Agent agent = Agent.instance().get();
        assertSame(agent, Agent.instance().get());

        JSONInterface connection = new JSONInterface(agent.getPort(), "test", null);
        JSONObject reply = connection.call("createSubModule", new JSONArray().put("DS")).get();
        assertEquals(CCEDebugEngine.instance().startWebsocketInterface(), reply.getInt("port"));
        connection.close();
    }

    @Test
    void registerModuleByPath(@TempDir Path dir) throws Exception {
        Agent agent = Agent.instance().get();
        agent.registerModuleByPath(dir.toString()).get();
        agent.registerModuleByPath(dir.toString(), new JSONObject().put("option", 1)).get();

        String missing = dir.resolve("missing").toString();
        ExecutionException e = assertThrows(ExecutionException.class, () -> agent.registerModuleByPath(missing).get());
        assertEquals("Module not found: " + missing, e.getCause().getMessage());
    }

    @Test
    void agentKeepsAnsweringAfterMoreOutputThanAPipeHolds(@TempDir Path dir) throws Exception {
        Agent agent = Agent.instance().get();
        // the stand-in logs each request to stderr
        for (int i = 0; i < 2000; i++) {
            agent.registerModuleByPath(dir.toString()).get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void callbackFiresWhenTheAgentEndsAndANewOneStarts() throws Exception {
        Agent agent = Agent.instance().get();
        CountDownLatch ended = new CountDownLatch(1);
        agent.registerCallback(ended::countDown);
        try {
            ProcessHandle.current().children().forEach(ProcessHandle::destroy);
            ended.await();
        } finally {
            agent.unregisterCallback();
        }

        Agent next = Agent.instance().get();
        assertNotSame(agent, next);
        assertNotEquals(agent.getPort(), next.getPort());
    }
}
