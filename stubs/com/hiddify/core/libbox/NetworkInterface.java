// Stand-in for the sing-box core's Java bindings (com.hiddify.core.libbox, a native Go library that no
// registry here serves): only what MaomaoVpnService uses, working from the config it is given.
package com.hiddify.core.libbox;

// A network interface as the platform reports it to the core.
public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private int type;
    private int flags;
    private boolean metered;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public StringIterator getAddresses() {
        return addresses;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean getMetered() {
        return metered;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
