// Stand-in for the sing-box core's Java bindings (com.hiddify.core.libbox, a native Go library that no
// registry here serves): only what MaomaoVpnService uses, working from the config it is given.
package com.hiddify.core.libbox;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// The tun interface that a "tun" inbound of the config asks for.
public final class TunOptions {
    private final JSONObject inbound;
    private final List<RoutePrefix> address;
    private final List<RoutePrefix> routeAddress;
    private final List<RoutePrefix> routeExcludeAddress;

    public TunOptions(JSONObject inbound) {
        this.inbound = inbound;
        this.address = prefixes(inbound, "address");
        this.routeAddress = prefixes(inbound, "route_address");
        this.routeExcludeAddress = prefixes(inbound, "route_exclude_address");
    }

    public int getMTU() {
        return inbound.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route", false);
    }

    public RoutePrefixIterator getInet4Address() {
        return routes(address, false);
    }

    public RoutePrefixIterator getInet6Address() {
        return routes(address, true);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return routes(routeAddress, false);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return routes(routeAddress, true);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return routes(routeExcludeAddress, false);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return routes(routeExcludeAddress, true);
    }

    // The routes for releases without excluded routes: route_address, or the whole family.
    public RoutePrefixIterator getInet4RouteRange() {
        // In this stub the range is route_address, or the whole family when that is empty, and
        // route_exclude_address is never taken out of it, whereas the sing-box core subtracts the
        // excluded routes from this range.
        return getInet4RouteAddress().hasNext() ? getInet4RouteAddress() : routes(List.of(new RoutePrefix("0.0.0.0", 0)), false);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return getInet6RouteAddress().hasNext() ? getInet6RouteAddress() : routes(List.of(new RoutePrefix("::", 0)), true);
    }

    // The tun's DNS server: the address after the first IPv4 tun address.
    public StringBox getDNSServerAddress() throws UnknownHostException {
        RoutePrefixIterator inet4 = getInet4Address();
        if (!inet4.hasNext()) {
            return new StringBox("");
        }
        byte[] bytes = InetAddress.getByName(inet4.next().address()).getAddress();
        for (int i = bytes.length - 1; i >= 0 && ++bytes[i] == 0; i--) {
        }
        return new StringBox(InetAddress.getByAddress(bytes).getHostAddress());
    }

    public StringIterator getIncludePackage() {
        return strings(inbound, "include_package");
    }

    public StringIterator getExcludePackage() {
        return strings(inbound, "exclude_package");
    }

    private static List<String> list(JSONObject inbound, String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.optString(i));
            }
        } else if (inbound.has(key)) {
            values.add(inbound.optString(key));
        }
        return values;
    }

    private static List<RoutePrefix> prefixes(JSONObject inbound, String key) {
        List<RoutePrefix> prefixes = new ArrayList<>();
        for (String value : list(inbound, key)) {
            int slash = value.indexOf('/');
            prefixes.add(new RoutePrefix(value.substring(0, slash), Integer.parseInt(value.substring(slash + 1))));
        }
        return prefixes;
    }

    private static RoutePrefixIterator routes(List<RoutePrefix> prefixes, boolean inet6) {
        List<RoutePrefix> family = new ArrayList<>();
        for (RoutePrefix prefix : prefixes) {
            if (prefix.address().contains(":") == inet6) {
                family.add(prefix);
            }
        }
        Iterator<RoutePrefix> iterator = family.iterator();
        return new RoutePrefixIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public RoutePrefix next() {
                return iterator.next();
            }
        };
    }

    private static StringIterator strings(JSONObject inbound, String key) {
        Iterator<String> iterator = list(inbound, key).iterator();
        return new StringIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public String next() {
                return iterator.next();
            }
        };
    }
}
