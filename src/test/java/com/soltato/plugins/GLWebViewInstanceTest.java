/*
 * Tests GLWebViewInstance inside a launched activity. Before each test, an 800x600 page is loaded
 * and the private WebView is read by reflection. Listeners are then attached that copy every touch
 * and generic motion event it receives, so the tests can check how engine events sent through
 * onEvent become Android MotionEvents. Other tests cover the frame values answered by getFrame,
 * the virtual display size, GLViewGroup layout, browser commands, and pause, play and stop,
 * including calls made after stop.
 */
package com.soltato.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.soltato.orbx.AppHost;
import com.soltato.orbx.GLViewGroup;
import com.soltato.orbx.OtoyActivity;
import com.soltato.plugins.glwebview.GLWebViewInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLWebViewInstanceTest {
    /**
     * Passed as the trailing data of every event, since none of these events carry extra data.
     */
    private static final float[] NO_DATA = new float[0];

    private GLWebViewInstance web;
    private WebView view;
    /**
     * Holds copies made with MotionEvent.obtain, because an event handed to a listener may be
     * recycled once the listener returns.
     */
    private final List<MotionEvent> received = new ArrayList<>();

    @Before
    public void load() {
        OtoyActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        web = new GLWebViewInstance(activity, 7);
        assertTrue(web.load("glweb:width=800&height=600&url=https://www.example.com/page"));
        // mWebView is private, so reflection is needed. Each listener returns the result of
        // List.add, which is true, so every event is consumed.
        view = ReflectionHelpers.getField(web, "mWebView");
        view.setOnTouchListener((v, event) -> received.add(MotionEvent.obtain(event)));
        view.setOnGenericMotionListener((v, event) -> received.add(MotionEvent.obtain(event)));
    }

    private void event(String name, float x, float y, float dx, float dy, int buttons) {
        // Fills the remaining onEvent arguments with fixed values: 0.1 in the second slot and
        // zeros in the three slots before buttons.
        web.onEvent(name, 0.1f, x, y, dx, dy, 0, 0, 0, buttons, NO_DATA);
    }

    @Test
    public void loadsTheUrlAtTheGivenSizeAndLatchesFrames() {
        assertEquals("https://www.example.com/page", shadowOf(view).getLastLoadedUrl());
        assertEquals(800, web.getWidth());
        assertEquals(600, web.getHeight());
        Point displaySize = new Point();
        ((VirtualDisplay) ReflectionHelpers.getField(web, "mVirtualDisplay")).getDisplay().getRealSize(displaySize);
        assertEquals(new Point(800, 600), displaySize);
        // getFrame answers 0 before any frame and 2 after the first onFrameAvailable. It answers 0
        // again once read, and 1 for each later frame.
        assertEquals(0, web.getFrame());
        web.onFrameAvailable(null);
        assertEquals(2, web.getFrame());
        assertEquals(0, web.getFrame());
        web.onFrameAvailable(null);
        assertEquals(1, web.getFrame());
    }

    @Test
    public void touchesAreScaledAndDragsMoveFromTheirOrigin() {
        event("touch_dn", 0.5f, 0.25f, 0, 0, 0);
        event("touch_mv", 0.52f, 0.26f, 10, 0, 0);
        event("touch_mv", 0.5f, 0.5f, 128, 0, 0);
        event("touch_mv", 0.9f, 0.9f, -64, 60, 0);
        event("touch_up", 0.5f, 0.5f, 0, 0, 0);
        assertEquals(5, received.size());
        // The first move is expected at plain x*800, y*600 (0.52 gives 416, 0.26 gives 156),
        // ignoring its dx of 10. The last two moves land at the centre (400, 300) offset by
        // dx*800/512 and dy*600/512: 128 gives +200, hence 600; -64 gives -100, hence 300; and 60
        // gives +70.3125.
        float[][] expected = {{400, 150}, {416, 156}, {600, 300}, {400 - 100, 300 + 70.3125f}, {400, 300}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(actions[i], received.get(i).getAction());
            assertEquals(expected[i][0], received.get(i).getX(), 0.01f);
            assertEquals(expected[i][1], received.get(i).getY(), 0.01f);
        }
    }

    @Test
    public void dpadScrollsByTwentyTwoPerPress() {
        // Each button event with bit 12 set scrolls by -22/600 (22 over the 600 height), even when
        // repeated, and bit 13 scrolls by +22/600. The final event with no bits set sends nothing,
        // hence three events from four calls.
        event("button", 0.5f, 0.5f, 0, 0, 1 << 12);
        event("button", 0.5f, 0.5f, 0, 0, 1 << 12);
        event("button", 0.5f, 0.5f, 0, 0, 1 << 13);
        event("button", 0.5f, 0.5f, 0, 0, 0);
        assertEquals(3, received.size());
        assertEquals(-22f / 600, received.get(0).getAxisValue(MotionEvent.AXIS_VSCROLL), 1e-6f);
        assertEquals(-22f / 600, received.get(1).getAxisValue(MotionEvent.AXIS_VSCROLL), 1e-6f);
        assertEquals(22f / 600, received.get(2).getAxisValue(MotionEvent.AXIS_VSCROLL), 1e-6f);
    }

    @Test
    public void groupLaysItsChildrenOutInItsOwnCoordinates() {
        GLViewGroup group = new GLViewGroup(view.getContext());
        View child = new View(view.getContext());
        group.addView(child);
        // Laying the group out at (100, 50)-(900, 650) places the child at 0,0 with the group's
        // 800x600 size, not at the group's offset in its parent.
        group.layout(100, 50, 900, 650);
        assertEquals(new Rect(0, 0, 800, 600), new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
    }

    @Test
    public void browserCommandsPauseAndStop() {
        ShadowWebView browser = shadowOf(view);
        view.loadUrl("https://www.example.com/other");
        browser.setCanGoBack(true);
        // Three cmd events with x at -10011 and dx at 0, 2 and 3. Between them they must give one
        // goBack, one reload, and a last loaded URL equal to the original page.
        event("cmd", -10011, 0, 0, 0, 0);
        event("cmd", -10011, 0, 2, 0, 0);
        event("cmd", -10011, 0, 3, 0, 0);
        assertEquals(1, browser.getGoBackInvocations());
        assertEquals(1, browser.getReloadInvocations());
        assertEquals("https://www.example.com/page", browser.getLastLoadedUrl());

        // pause and play must reach the WebView's onPause and onResume, and play returns true.
        web.pause(true);
        assertTrue(browser.wasOnPauseCalled());
        assertTrue(web.play(0, 0, false));
        assertTrue(browser.wasOnResumeCalled());

        web.stop();
        assertTrue(browser.wasDestroyCalled());
        // After stop, pause, play and a new frame must not throw, and getFrame stays 0 even though
        // a frame was signalled.
        web.pause(true);
        web.play(0, 0, false);
        web.onFrameAvailable(null);
        assertEquals(0, web.getFrame());
    }
}
