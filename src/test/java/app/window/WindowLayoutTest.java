/*
 * Robolectric tests of the window-layout path: WindowLayoutAdapter over a SidecarExtension on the
 * sidecar provider's device, checked by listeners that record each LayoutInfo. Each test starts
 * from no adapter instance, sidecar version 1.0.0 and a fresh device. The tests drive fold and
 * hinge changes, removals under the adapter's lock, the empty-layout fallbacks, version parsing
 * and the insets helper. The executor runs commands inline and records them, so deliveries can be
 * counted right after each call.
 */
package app.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.window.sidecar.SidecarDisplayFeature;
import androidx.window.sidecar.SidecarProvider;

import app.concurrent.CallbackExecutor;
import app.insets.WindowInsetsHelper;
import app.version.ApiVersion;
import app.window.layout.LayoutConsumer;
import app.window.layout.LayoutInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowLayoutTest {
    private final List<Runnable> executed = new ArrayList<>();
    /**
     * Runs each command at once on the calling thread, so a listener's list is filled before add
     * returns; it also keeps the command so deliveries can be counted.
     */
    private final CallbackExecutor executor = command -> {
        executed.add(command);
        command.run();
    };
    private Activity activity;

    @Before
    public void newDevice() {
        // Clears the cached adapter, so each test builds its own against the provider settings
        // below.
        WindowLayoutAdapter.instance = null;
        SidecarProvider.apiVersion = "1.0.0";
        SidecarProvider.device = new SidecarProvider.Device();
        // setup takes the activity through its lifecycle up to a visible, attached window, whose
        // token the sidecar path keys on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void listenersFollowTheFoldsOfTheirActivity() throws Exception {
        SidecarDisplayFeature fold = new SidecarDisplayFeature(SidecarDisplayFeature.TYPE_FOLD, new Rect(0, 400, 800, 400));
        SidecarProvider.device.setDisplayFeatures(List.of(fold));
        WindowLayoutAdapter adapter = WindowLayoutAdapter.getInstance(activity);
        // getInstance caches one adapter, so a second call returns the same object.
        assertSame(adapter, WindowLayoutAdapter.getInstance(activity));

        List<LayoutInfo> first = new ArrayList<>();
        List<LayoutInfo> second = new ArrayList<>();
        LayoutConsumer firstConsumer = first::add;
        LayoutConsumer secondConsumer = second::add;
        adapter.addWindowLayoutListener(activity, executor, firstConsumer);
        // The first layout arrives during add, before any device change: it is the fold already
        // set on the device.
        assertEquals(List.of(fold), first.get(0).displayFeatures);
        // One executor run shows the current layout went to the new listener exactly once.
        assertEquals(1, executed.size());
        // A second listener for the same activity still gets the current layout when it is added.
        adapter.addWindowLayoutListener(activity, executor, secondConsumer);
        assertEquals(List.of(fold), second.get(0).displayFeatures);

        SidecarDisplayFeature hinge = new SidecarDisplayFeature(SidecarDisplayFeature.TYPE_HINGE, new Rect(390, 0, 410, 800));
        SidecarProvider.device.setDisplayFeatures(List.of(hinge));
        // Changing the device reaches both listeners of the activity; index 1 is each listener's
        // second layout.
        assertEquals(List.of(hinge), first.get(1).displayFeatures);
        assertEquals(List.of(hinge), second.get(1).displayFeatures);

        IBinder window = activity.getWindow().getAttributes().token;
        adapter.removeWindowLayoutListener(firstConsumer);
        // With one listener left, the window stays reported to the sidecar.
        assertTrue(SidecarProvider.device.reports(window));
        // A removal on another thread waits while an add holds the lock.
        Thread remover = new Thread(() -> adapter.removeWindowLayoutListener(secondConsumer));
        // The test takes the lock itself before starting the remover, then gives the remover 200
        // ms to reach the lock.
        WindowLayoutAdapter.lock.lock();
        remover.start();
        remover.join(200);
        // Still reported after that wait, because the removal is blocked on the lock.
        assertTrue(SidecarProvider.device.reports(window));
        WindowLayoutAdapter.lock.unlock();
        remover.join();
        // Once the lock is free, the last removal runs and the window is no longer reported.
        assertFalse(SidecarProvider.device.reports(window));
    }

    @Test
    public void noActivityOrNoSidecarGivesAnEmptyLayout() {
        SidecarProvider.device.setDisplayFeatures(List.of(new SidecarDisplayFeature(SidecarDisplayFeature.TYPE_FOLD, new Rect())));
        List<LayoutInfo> layouts = new ArrayList<>();
        // The application context is no activity, so this listener gets an empty layout even
        // though the device has a fold.
        WindowLayoutAdapter.getInstance(activity).addWindowLayoutListener(RuntimeEnvironment.getApplication(), executor, layouts::add);

        // A version that does not parse makes the adapter come up without an extension.
        SidecarProvider.apiVersion = "abc";
        WindowLayoutAdapter.instance = null;
        WindowLayoutAdapter withoutSidecar = WindowLayoutAdapter.getInstance(activity);
        assertNull(withoutSidecar.extension);
        // Without an extension, the listener also gets an empty layout.
        withoutSidecar.addWindowLayoutListener(activity, executor, layouts::add);

        SidecarProvider.apiVersion = "1.0.0";
        // A missing device likewise leaves the extension null.
        SidecarProvider.device = null;
        WindowLayoutAdapter.instance = null;
        assertNull(WindowLayoutAdapter.getInstance(activity).extension);

        // Exactly two layouts, one for each add, and both are empty: the fold never shows.
        assertEquals(2, layouts.size());
        assertTrue(layouts.get(0).displayFeatures.isEmpty());
        assertTrue(layouts.get(1).displayFeatures.isEmpty());
    }

    @Test
    public void sidecarVersionIsParsedFromTheDevice() {
        // The text after the dash becomes the description.
        SidecarProvider.apiVersion = "1.2.3-alpha";
        ApiVersion version = SidecarHelper.getSidecarVersion();
        assertEquals(1, version.major);
        assertEquals(2, version.minor);
        assertEquals(3, version.patch);
        assertEquals("alpha", version.description);
        // Text that does not match the version pattern gives null rather than an exception.
        SidecarProvider.apiVersion = "abc";
        assertNull(SidecarHelper.getSidecarVersion());
        // getSidecar hands back the provider's current device object.
        assertSame(SidecarProvider.device, SidecarHelper.getSidecar(activity));
    }

    @Test
    public void currentInsetsAreTheWindowsInsets() {
        // The helper's insets equal the WindowInsets that the window's current metrics report.
        assertEquals(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets(),
                WindowInsetsHelper.instance.getCurrentInsets(activity).insets);
    }
}
