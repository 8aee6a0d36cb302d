/*
 * Starts the cloud agent as a child process, reads the port it announces on stdout, and talks to
 * it over a JSONInterface connection. instance() builds one shared Agent and chains two setup
 * calls: it registers the debug engine's websocket port as "DS", then sets desktopMode to true,
 * and the returned future yields the agent only after both succeed. Other modules are created by
 * asking the agent for a sub-module, which answers with a port that the module class then connects
 * to. When the connection's handler thread ends, both static fields are cleared, so the next
 * instance() starts a new process.
 */
package com.ti.cloudagent;

import com.ti.cloudagent.communication.JSONInterface;
import com.ti.cloudagent.module.DeviceDetector;
import com.ti.cloudagent.module.EventBroker;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.logger.DSLoggerTypes;
import com.ti.logger.impl.DSLogger;
import com.ti.utility.filesystem.DirectoryService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agent {
    /**
     * Shared setup future; when it is null or has completed exceptionally, the next instance()
     * call rebuilds it.
     */
    private static CompletableFuture<Agent> instance = null;
    /**
     * Kept when setup fails, so a retry reruns only the two setup calls on the process and
     * connection that are already running.
     */
    private static Agent agentInstance = null;
    /**
     * Notified from the connection-ended callback, after the static fields have been cleared.
     */
    private static ISimpleEventCallback registeredCallback = null;

    public static CompletableFuture<Agent> instance() throws IOException {
        DSLogger.getLogger().log(null, DSLoggerTypes.LogComponent.LOG_WEB_SOCKET, 3,
					DSLoggerTypes.LogMessageType.LOG_DEBUG, "Get CloudAgent Instance");
        // Double-checked: the unlocked test skips the lock on the common path, and the locked test
        // stops two threads from both starting a setup chain.
        if (null == instance || instance.isCompletedExceptionally()) {
            synchronized(Agent.class) {
                if (null == instance || instance.isCompletedExceptionally()) {
                    if (null == agentInstance) {
                        agentInstance = new Agent();
                    }
                    // configureDSPort must finish before setDesktopMode is sent; a failure in
                    // either one completes instance exceptionally.
                    instance = agentInstance
                        .configureDSPort()
                        .thenCompose(r -> agentInstance.setDesktopMode())
                        .thenApply(unused -> agentInstance);
                }
            }
        }
        return instance;
    }

    public int getPort() {
        return port;
    }

    public void registerCallback(ISimpleEventCallback callback) {
        // Checked only when assertions are enabled; otherwise a second call silently replaces the
        // first callback.
        assert registeredCallback == null;
        registeredCallback = callback;
    }

    public void unregisterCallback() {
        registeredCallback = null;
    }

    public CompletableFuture<EventBroker> createEventBroker() {
        return createSpecificModule("EventBroker", port -> new EventBroker(port));
    }

    public CompletableFuture<DeviceDetector> createDeviceDetector() {
        return createSpecificModule("DeviceDetector", port -> new DeviceDetector(port));
    }

    /**
     * handle turns both outcomes into a future, which thenCompose then flattens. A failure from
     * the chain arrives wrapped, so its cause is tested. On the closed-module JSONException raised
     * by JSONInterface.call, a second sub-module is requested once; any other cause fails the
     * result.
     */
    private <T> CompletableFuture<T> createSpecificModule(String moduleName, Function<Integer, T> constructor) {
        // if the module connection was already closed, check the exception type and try once more.
        return createModule(moduleName)
            .thenApply(constructor)
            .handle((result, ex) -> {
                if (null == ex) {
                    return CompletableFuture.completedFuture(result);
                }

                var cause = ex.getCause();
                if (cause instanceof JSONException && cause.getMessage() == "Module Closed") {
                    // The retry is not retried again; its own failure passes straight to the
                    // caller.
                    return createModule(moduleName).thenApply(constructor);
                }

                // rethrow
                var cf = new CompletableFuture<T>();
                // Completes with the unwrapped cause, so callers see the original exception rather
                // than the wrapper.
                cf.completeExceptionally(cause);
                return cf;
            })
            .thenCompose(x -> x);
    }

    /**
     * Runs on the connection's handler thread when that thread ends, so the next instance() spawns
     * a fresh agent instead of reusing the dead connection.
     */
    ISimpleEventCallback callback = () -> {
        DSLogger.getLogger().log(null, DSLoggerTypes.LogComponent.LOG_WEB_SOCKET, 3,
            DSLoggerTypes.LogMessageType.LOG_DEBUG, "JSONInterface Thread ended!");
        instance = null;
        agentInstance = null;
        // fire on closed event from here
        if(registeredCallback != null)
            registeredCallback.handleEvent();
    };

    private Agent() throws IOException {
        // Order matters: the port must be read from the process before the connection to it can be
        // opened; an IOException here leaves agentInstance null.
        Process process = startCloudAgent();
        extractPort(process);
        connection = new JSONInterface(port, "Agent", callback);
    }

    /**
     * The first stdout line must be JSON holding "port". If stdout ends with no line, stderr is
     * read to its end and the exit code is appended when the process has already exited, e.g.
     * "...: exit code 1". Once the port is read, the rest of both streams is read and dropped.
     */
    private void extractPort(Process process) throws IOException {
        BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String response = stdout.readLine();
        if (null == response) {
            // read everything from stderr
            BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            response = String.join("\n", stderr.lines().collect(Collectors.toList()));

            if (!process.isAlive()) {
                response += ": exit code " + process.exitValue();
            }

            throw new IOException("Cloud Agent failed to start: " + response);
        }

        // For a first line of {"port":50123} the port becomes 50123; a line that is not JSON or
        // lacks "port" throws JSONException.
        port = new JSONObject(response).getBigInteger("port").intValue();
        // the agent keeps writing to both pipes, and blocks once one of them is full
        drain(stdout);
        drain(new InputStreamReader(process.getErrorStream()));
    }

    /**
     * Reads the agent's output to its end on a daemon thread and drops it.
     */
    private static void drain(Reader output) {
        Thread thread = new Thread(() -> {
            try {
                output.transferTo(Writer.nullWriter());
            } catch (IOException e) {
                // the pipe closed with the process
            }
        }, "Cloud Agent output");
        // A daemon thread, so the drain never keeps the JVM alive; it ends when the stream closes.
        thread.setDaemon(true);
        thread.start();
    }

    private Process startCloudAgent() throws IOException {
        File cloudAgentDir = new File(DirectoryService.instance().getBaseDir() + "/cloudagent/");
        String script = "./ticloudagent.sh";
        // On Windows the batch file runs through cmd /c; elsewhere the shell script runs relative
        // to the working directory passed to exec.
        if (System.getProperty("os.name").contains("Windows")) {
            script = "cmd /c ticloudagent.bat";
        }

        // exec splits the command on whitespace, so "not_chrome" reaches the script as a separate
        // argument; the process starts in the cloudagent directory.
        return Runtime.getRuntime().exec(script + " not_chrome", null, cloudAgentDir);
    }

    private CompletableFuture<Void> configureDSPort() {
        // The debug engine's websocket interface is started here, and its port is registered under
        // the name "DS".
        return registerModuleWebSocket("DS", CCEDebugEngine.instance().startWebsocketInterface());
    }

    private CompletableFuture<Void> setDesktopMode() {
        return addConfigProperty("desktopMode", true);
    }

    /**
     * Asks the agent for a sub-module and yields the "port" from its reply. thenApplyAsync moves
     * that step, and the module constructor chained after it, off the connection's response
     * handler thread.
     */
    private CompletableFuture<Integer> createModule(String name) {
        JSONArray args = new JSONArray();
        args.put(name);
        return connection.call("createSubModule", args)
            .thenApplyAsync(arg -> arg.getInt("port"));
    }

    private CompletableFuture<Void> registerModuleWebSocket(String name, int port) {
        JSONArray args = new JSONArray();
        args.put(name);
        args.put(port);
        return connection.call("registerModuleWebSocket", args).thenApply(r -> null);
    }

    public CompletableFuture<Void> registerModuleByPath(String path, JSONObject moduleArgs) {
        JSONArray args = new JSONArray();
        args.put(path);
        // With null moduleArgs, only the path is sent.
        if (null != moduleArgs) args.put(moduleArgs);
        return connection.call("registerModuleByPath", args).thenApply(r -> null);
    }

    public CompletableFuture<Void> registerModuleByPath(String path) {
        return registerModuleByPath(path, null);
    }

    private CompletableFuture<Void> addConfigProperty(String name, boolean value) {
        JSONArray args = new JSONArray();
        args.put(name);
        args.put(value);
        return connection.call("addConfigProperty", args).thenApply(r -> null);
    }

    /**
     * Set by extractPort before the connection is built from it.
     */
    private int port;
    private JSONInterface connection;
}
