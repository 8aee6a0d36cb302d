/*
 * Client for the agent's device detector module, reached on the port the agent hands out.
 * detectDebugProbes sends an empty request and parses the reply's "probes" array into probe
 * records. identifyProbe sends a probe's id and an optional log path. Attach and detach events
 * from the connection are wrapped in adapters, and the detach adapter reads its number from the
 * event's "id" field.
 */
package com.ti.cloudagent.module;

import com.ti.cloudagent.communication.JSONInterface;
import com.ti.cloudagent.communication.NumberEventAdapter;
import com.ti.cloudagent.communication.SimpleEventAdapter;
import com.ti.debug.engine.events.types.INumberEvent;
import com.ti.debug.engine.events.types.ISimpleEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceDetector {
    public class DetectedDebugProbes {
        private DetectedDebugProbes(JSONObject obj) {
            // A reply without "probes", or an entry missing "connectionXml" or "id", throws
            // JSONException and so fails the detectDebugProbes future.
            var array = obj.getJSONArray("probes");
            int size = array.length();
            probes = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                probes.add(new DetectedDebugProbe(array.getJSONObject(i)));
            }
        }

        public List<DetectedDebugProbe> probes;
    }

    public class DetectedDebugProbe {
        private DetectedDebugProbe(JSONObject obj) {
            connectionXml = obj.getString("connectionXml");
            id = obj.getInt("id");
            // serialNumber and overrides stay null when the probe entry omits them.
            if (obj.has("serialNumber")) {
                serialNumber = obj.getString("serialNumber");
            }
            if (obj.has("overrides")) {
                var map = obj.getJSONObject("overrides");
                overrides = new HashMap<String, String>();
                for (var key : map.keySet()) {
                    overrides.put(key, map.getString(key));
                }
            }
        }

        public String connectionXml;
        public int id;
        public String serialNumber = null;
        public Map<String, String> overrides = null;
    }

    public DeviceDetector(int port) {
        // No close callback is passed, so the end of this connection is not reported.
        connection = new JSONInterface(port, "DeviceDetector", null);
        attachEvent = new SimpleEventAdapter(connection.onEvent("attach"));
        detachEvent = new NumberEventAdapter(connection.onEvent("detach"), "id");
    }

    public void close() {
        connection.close();
    }

    public CompletableFuture<DetectedDebugProbes> detectDebugProbes() {
        JSONArray args = new JSONArray();
        return connection.call("detectDebugProbes", args)
            .thenApply(response -> new DetectedDebugProbes(response));
    }

    public CompletableFuture<Void> identifyProbe(DetectedDebugProbe probe) {
        return identifyProbe(probe, "");
	}

	public CompletableFuture<Void> identifyProbe(DetectedDebugProbe probe, String dsliteLogPath) {
		JSONArray args = new JSONArray();
		args.put(probe.id);
		// An empty path sends only the id; the path must not be null, since isEmpty is called on
		// it.
		if(!dsliteLogPath.isEmpty()) {
			args.put(dsliteLogPath);
		}
		return connection.call("identifyProbe", args).thenApply(r -> null);
    }

    public ISimpleEvent onAttach() {
        return attachEvent;
    }

    public INumberEvent onDetach() {
        return detachEvent;
    }

    private JSONInterface connection;
    private ISimpleEvent attachEvent;
    private INumberEvent detachEvent;
}
