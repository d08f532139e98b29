// Stand-in for the sing-box core's Java bindings (com.hiddify.core.libbox, a native Go library that no
// registry here serves): only what MaomaoVpnService uses, working from the config it is given.
package com.hiddify.core.libbox;

import org.json.JSONObject;

public final class Libbox {
    static String stderrPath;

    // The stand-in keeps no paths of its own: it writes only where the config and stderr say.
    public static void setup(SetupOptions options) {
    }

    // The core's own errors go to this file from now on.
    public static void redirectStderr(String path) {
        stderrPath = path;
    }

    // Throws when the config is not a JSON object.
    public static void checkConfig(String config) throws Exception {
        // Only parses the JSON here, while the core's check also validates the options it holds.
        new JSONObject(config);
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        // The handler is ignored here, while the core's command server takes its service commands
        // from it.
        return new CommandServer(platform);
    }
}
