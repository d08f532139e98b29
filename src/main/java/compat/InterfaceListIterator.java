/*
 * One class serves two libbox roles. As a NetworkInterfaceIterator it walks a given interface
 * list. As a CommandServerHandler it carries kind and target. The (kind, target) form starts with
 * an empty iterator, so hasNext is false and next throws NoSuchElementException.
 */
package compat;

import com.hiddify.core.libbox.CommandServerHandler;
import com.hiddify.core.libbox.NetworkInterface;
import com.hiddify.core.libbox.NetworkInterfaceIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Built (kind, service) it is the handler that the service hands to the command server; built
 * from a list it walks the interfaces that getInterfaces found.
 */
public final class InterfaceListIterator implements NetworkInterfaceIterator, CommandServerHandler {
    public final int kind;
    public final Object target;
    private final Iterator<NetworkInterface> iterator;

    public InterfaceListIterator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        // Empty, so iterating this form yields nothing.
        this.iterator = Collections.emptyIterator();
    }

    public InterfaceListIterator(List<NetworkInterface> interfaces) {
        this.kind = 0;
        this.target = null;
        // Kind 0 and a null target mark the list form. The list is iterated in place, not copied,
        // so it must not change while being walked.
        this.iterator = interfaces.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public NetworkInterface next() {
        return iterator.next();
    }
}
