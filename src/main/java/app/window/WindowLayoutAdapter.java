/*
 * Process-wide bridge from the device sidecar to window layout listeners. One lazily built
 * instance wraps a SidecarExtension when the device has a sidecar, or nothing otherwise. Listeners
 * are kept per activity in a copy-on-write list, and every change to that list and to sidecar
 * registration happens under one static lock. The first listener for an activity registers its
 * window with the sidecar, later listeners for the same activity get the last known layout
 * replayed, and removing an activity's last listener unregisters it. Without a sidecar every
 * listener just receives one empty layout.
 */
package app.window;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;

import androidx.window.sidecar.SidecarInterface;

import app.callbacks.DispatchingCallback;
import app.collections.EmptyItemList;
import app.concurrent.CallbackExecutor;
import app.window.backend.LayoutBackend;
import app.window.layout.LayoutConsumer;
import app.window.layout.LayoutInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

public final class WindowLayoutAdapter implements LayoutBackend {
    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built adapter to
     * other threads.
     */
    public static volatile WindowLayoutAdapter instance;
    public static final ReentrantLock lock = new ReentrantLock();
    public final ExtensionInterface extension;
    /**
     * Copy-on-write, so iteration never sees concurrent modification; one activity can appear in
     * several entries, one per consumer.
     */
    public final CopyOnWriteArrayList<ListenerEntry> listeners;

    public WindowLayoutAdapter(SidecarExtension sidecarExtension) {
        this.extension = sidecarExtension;
        this.listeners = new CopyOnWriteArrayList<>();
        if (sidecarExtension != null) {
            // The sidecar's callback is set once here and wraps this adapter.
            sidecarExtension.setCallback(new DispatchingCallback(13, this));
        }
    }

    // Makes the one adapter, over the device's sidecar when the device reports a sidecar version.
    public static WindowLayoutAdapter getInstance(Context context) {
        // Double-checked: the unlocked read skips locking once the adapter is built, and the
        // second read under the lock stops two threads from each building one.
        if (instance == null) {
            lock.lock();
            try {
                if (instance == null) {
                    SidecarExtension sidecarExtension = null;
                    // No reported sidecar version, or a null sidecar, leaves the adapter without
                    // an extension, so every listener receives empty layouts.
                    if (SidecarHelper.getSidecarVersion() != null) {
                        SidecarInterface sidecar = SidecarHelper.getSidecar(context);
                        if (sidecar != null) {
                            sidecarExtension = new SidecarExtension(sidecar);
                        }
                    }
                    instance = new WindowLayoutAdapter(sidecarExtension);
                }
            } finally {
                lock.unlock();
            }
        }
        return instance;
    }

    @Override // LayoutBackend
    public void addWindowLayoutListener(Context context, CallbackExecutor executor, LayoutConsumer consumer) {
        Object result;
        Object obj;
        LayoutInfo lastInfo = null;
        // Only an Activity can be tracked; any other context gets an empty layout at the end and
        // is not stored.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        EmptyItemList emptyList = EmptyItemList.INSTANCE;
        if (activity != null) {
            lock.lock();
            try {
                ExtensionInterface extensionInterface = this.extension;
                if (extensionInterface == null) {
                    // With no sidecar the consumer gets one empty layout and is not stored.
                    consumer.accept(new LayoutInfo(emptyList));
                    lock.unlock();
                    return;
                } else {
                    CopyOnWriteArrayList<ListenerEntry> copyOnWriteArrayList = this.listeners;
                    boolean alreadyRegistered = false;
                    // Looks for an existing entry for this activity before adding the new one; the
                    // answer decides between replaying a layout and a first registration.
                    if (copyOnWriteArrayList == null || !copyOnWriteArrayList.isEmpty()) {
                        Iterator<ListenerEntry> it = copyOnWriteArrayList.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            ListenerEntry entry = it.next();
                            if (entry.activity.equals(activity)) {
                                alreadyRegistered = true;
                                break;
                            }
                        }
                    }
                    ListenerEntry newEntry = new ListenerEntry(activity, executor, consumer);
                    // The new entry is added before the replay search, but that search returns the
                    // first matching entry, which is the older one.
                    copyOnWriteArrayList.add(newEntry);
                    if (alreadyRegistered) {
                        // Replay the last layout already known for this activity.
                        Iterator<ListenerEntry> it2 = copyOnWriteArrayList.iterator();
                        while (true) {
                            if (it2.hasNext()) {
                                obj = it2.next();
                                if (activity.equals(((ListenerEntry) obj).activity)) {
                                    break;
                                }
                            } else {
                                obj = null;
                                break;
                            }
                        }
                        ListenerEntry existingEntry = (ListenerEntry) obj;
                        if (existingEntry != null) {
                            lastInfo = existingEntry.lastInfo;
                            result = lastInfo;
                        } else {
                            result = null;
                        }
                        if (lastInfo != null) {
                            newEntry.lastInfo = lastInfo;
                            // The replayed layout goes only to the new consumer; if the older
                            // entry has no layout yet, nothing is sent now.
                            newEntry.callback.accept(lastInfo);
                        }
                    } else {
                        SidecarExtension sidecarExtension = (SidecarExtension) extensionInterface;
                        Window window = activity.getWindow();
                        // The window token is read from the window attributes; when it is not
                        // there yet, registration is deferred to an AttachStateListener on the
                        // decor view.
                        IBinder token = (window == null || window.getAttributes() == null) ? null : window.getAttributes().token;
                        if (token != null) {
                            sidecarExtension.register(token, activity);
                        } else {
                            activity.getWindow().getDecorView().addOnAttachStateChangeListener(new AttachStateListener(sidecarExtension, activity));
                        }
                    }
                    lock.unlock();
                    // Every path that stores a listener sets result to non-null, so the
                    // empty-layout fallback below serves only non-Activity contexts.
                    result = Unit.INSTANCE;
                }
            } catch (Throwable th) {
                // The lock is released before rethrowing, so a failure here cannot leave it held.
                lock.unlock();
                throw th;
            }
        } else {
            result = null;
        }
        if (result == null) {
            consumer.accept(new LayoutInfo(emptyList));
        }
    }

    @Override // LayoutBackend
    public void removeWindowLayoutListener(LayoutConsumer consumer) {
        lock.lock();
        try {
            // Without a sidecar no listener was ever stored, so there is nothing to remove.
            if (this.extension == null) {
                return;
            }
            ArrayList<ListenerEntry> removedEntries = new ArrayList<>();
            for (ListenerEntry entry : this.listeners) {
                // Matching is by identity, so every entry holding this exact consumer is removed,
                // across all activities.
                if (entry.callback == consumer) {
                    removedEntries.add(entry);
                }
            }
            // All matches are removed before the check below, so an activity is unregistered only
            // when none of its remaining entries is left.
            this.listeners.removeAll(removedEntries);
            removed:
            for (ListenerEntry removedEntry : removedEntries) {
                Activity activity = removedEntry.activity;
                CopyOnWriteArrayList<ListenerEntry> copyOnWriteArrayList = this.listeners;
                if (!(copyOnWriteArrayList == null || copyOnWriteArrayList.isEmpty())) {
                    Iterator<ListenerEntry> it = copyOnWriteArrayList.iterator();
                    while (it.hasNext()) {
                        // Another listener still uses this activity, so keep it registered.
                        if (it.next().activity.equals(activity)) {
                            continue removed;
                        }
                    }
                }
                ExtensionInterface extensionInterface = this.extension;
                if (extensionInterface != null) {
                    ((SidecarExtension) extensionInterface).unregister(activity);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
