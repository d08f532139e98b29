// Stand-in for the sing-box core's Java bindings (com.hiddify.core.libbox, a native Go library that no
// registry here serves): only what MaomaoVpnService uses, working from the config it is given.
package com.hiddify.core.libbox;

// An address with its prefix length, as "address/prefix" in the config.
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    public RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
