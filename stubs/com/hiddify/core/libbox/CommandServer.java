// Stand-in for the sing-box core's Java bindings (com.hiddify.core.libbox, a native Go library that no
// registry here serves): only what MaomaoVpnService uses, working from the config it is given.
package com.hiddify.core.libbox;

import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs the service that a config describes: its tun, and the default-interface monitor.
public final class CommandServer {
    private final PlatformInterface platform;
    private boolean started;
    private String logOutput;
    private InterfaceUpdateListener monitor;

    CommandServer(PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
        // Only sets a flag here, while the core's command server starts listening for client
        // commands.
        started = true;
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) {
            throw new IllegalStateException("command server is not started");
        }
        // Unlike the core, which builds the whole service from the config, this only opens each
        // tun inbound and starts the interface monitor, and it ignores options.
        JSONObject root = new JSONObject(config);
        JSONObject log = root.optJSONObject("log");
        logOutput = log != null ? log.optString("output", null) : null;
        log("service starting");
        try {
            JSONArray inbounds = root.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                if ("tun".equals(inbound.optString("type"))) {
                    log("inbound/tun opened fd=" + platform.openTun(new TunOptions(inbound)));
                }
            }
            monitor = (name, index, expensive, constrained) -> log("default interface " + name + " index " + index);
            platform.startDefaultInterfaceMonitor(monitor);
        } catch (Exception error) {
            log("start service: " + error);
            throw error;
        }
        log("service started");
    }

    public void closeService() throws Exception {
        if (monitor != null) {
            platform.closeDefaultInterfaceMonitor(monitor);
            monitor = null;
            log("service closed");
        }
    }

    public void close() {
        started = false;
        log("command server closed");
    }

    private void log(String line) {
        String path = logOutput != null ? logOutput : Libbox.stderrPath;
        if (path == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(System.currentTimeMillis() + " " + line + "\n");
        } catch (IOException ignored) {
        }
    }
}
