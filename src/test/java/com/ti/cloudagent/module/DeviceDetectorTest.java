package com.ti.cloudagent.module;

import static org.junit.jupiter.api.Assertions.*;

import com.ti.cloudagent.Agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent reads the probes from the file that CLOUDAGENT_PROBES_FILE names (set in the pom).
 */
@Timeout(30)
class DeviceDetectorTest {
    static final Path probesFile = Path.of(System.getenv("CLOUDAGENT_PROBES_FILE"));
    static final String probe1 = "{\"connectionXml\":\"one\",\"id\":1,\"serialNumber\":\"S1\",\"overrides\":{\"speed\":\"5\"}}";
    static final String probe2 = "{\"connectionXml\":\"two\",\"id\":2}";
    static DeviceDetector detector;

    static void writeProbes(String... probes) throws Exception {
        Files.writeString(probesFile, "{\"probes\":[" + String.join(",", probes) + "]}");
    }

    @BeforeAll
    static void createDetector() throws Exception {
        writeProbes(probe1, probe2);
        detector = Agent.instance().get().createDeviceDetector().get();
    }

    @Test
    void detectDebugProbesListsTheFile() throws Exception {
        var probes = detector.detectDebugProbes().get().probes;
        assertEquals(2, probes.size());
        var first = probes.get(0);
        assertEquals("one", first.connectionXml);
        assertEquals(1, first.id);
        assertEquals("S1", first.serialNumber);
        assertEquals(Map.of("speed", "5"), first.overrides);
        var second = probes.get(1);
        assertEquals(2, second.id);
        assertNull(second.serialNumber);
        assertNull(second.overrides);
    }

    @Test
    void identifyProbe(@TempDir Path dir) throws Exception {
        var probe = detector.detectDebugProbes().get().probes.get(1);
        Path log = dir.resolve("identify.log");
        detector.identifyProbe(probe, log.toString()).get();
        assertTrue(Files.readString(log).contains("probe 2"));
        detector.identifyProbe(probe).get();

        probe.id = 9;
        var e = assertThrows(ExecutionException.class, () -> detector.identifyProbe(probe).get());
        assertEquals("Unknown probe: 9", e.getCause().getMessage());
    }

    @Test
    void attachAndDetachOfAProbe() throws Exception {
        var attached = new CountDownLatch(1);
        var detached = new CompletableFuture<Integer>();
        detector.onAttach().addListener(attached::countDown);
        detector.onDetach().addListener(detached::complete);

        writeProbes(probe1, probe2, probe2.replace("2", "3"));
        attached.await();
        writeProbes(probe1, probe2);
        assertEquals(3, detached.get());
    }
}
