/*
 * Checks engine-side helpers without a running engine. Covered are the key mapping of
 * OMPPluginBase, MathUtil's projection and identity matrices against hand-worked values, the Wi-Fi
 * multicast lock taken by OmpDevice.enableMulticast, and a shader program built by OpenGlHelper
 * under Robolectric.
 */
package com.soltato.plugins.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.soltato.common.MathUtil;
import com.soltato.common.OmpDevice;
import com.soltato.common.OpenGlHelper;
import com.soltato.orbx.AppHost;
import com.soltato.orbx.OtoyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineHelpersTest {
    @Test
    public void keysMapToAndroidKeyCodes() {
        OMPPluginBase plugin = new OMPPluginBase();
        // Letters map from KEYCODE_A regardless of case ('c' is KEYCODE_A + 2). Digits, '`', '\\',
        // tab and backspace map to their keys, while '@' and '{' give -1.
        assertEquals(KeyEvent.KEYCODE_A + 2, plugin.convertToKeyCode('c'));
        assertEquals(KeyEvent.KEYCODE_A + 2, plugin.convertToKeyCode('C'));
        assertEquals(KeyEvent.KEYCODE_Z, plugin.convertToKeyCode('z'));
        assertEquals(KeyEvent.KEYCODE_0, plugin.convertToKeyCode('0'));
        assertEquals(KeyEvent.KEYCODE_9, plugin.convertToKeyCode('9'));
        assertEquals(KeyEvent.KEYCODE_GRAVE, plugin.convertToKeyCode('`'));
        assertEquals(KeyEvent.KEYCODE_BACKSLASH, plugin.convertToKeyCode('\\'));
        assertEquals(KeyEvent.KEYCODE_TAB, plugin.convertToKeyCode('\t'));
        assertEquals(KeyEvent.KEYCODE_DEL, plugin.convertToKeyCode('\b'));
        assertEquals(-1, plugin.convertToKeyCode('@'));
        assertEquals(-1, plugin.convertToKeyCode('{'));
    }

    @Test
    public void projectionsMatchWorkedValues() {
        // The expected matrices are written row by row. For left -1, right 1, bottom -1, top 1,
        // near 1 and far 3: 2*near/(right-left)=1, -(far+near)/(far-near)=-2 and
        // -2*far*near/(far-near)=-3.
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -2, -3, 0, 0, -1, 0},
                MathUtil.makeProjection(-1, 1, -1, 1, 1, 3), 1e-6f);
        // Off-centre case: (right+left)/(right-left)=2/4=0.5, 2*near/(top-bottom)=4/2=2,
        // -(4+2)/2=-3 and -2*4*2/2=-8.
        assertArrayEquals(new float[] {1, 0, 0.5f, 0, 0, 2, 0, 0, 0, 0, -3, -8, 0, 0, -1, 0},
                MathUtil.makeProjection(-1, 3, -1, 1, 2, 4), 1e-6f);
        // A field of view of π/2 gives 1/tan(π/4)=1, which divided by aspect 2 gives 0.5. The
        // depth entries fit far/(near-far)=3/(1-3)=-1.5 and near*far/(near-far)=-1.5.
        assertArrayEquals(new float[] {0.5f, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1.5f, -1.5f, 0, 0, -1, 0},
                MathUtil.makeProjectionRH((float) (Math.PI / 2), 2, 1, 3), 1e-6f);
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, MathUtil.identity(), 0f);
    }

    @Test
    public void multicastLockIsHeldAndShaderProgramsAreBuilt() {
        OtoyActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        OmpDevice.enableMulticast(activity, 0);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Exactly one lock is active after enableMulticast is called with 0 as its second
        // argument.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertTrue(OpenGlHelper.createProgram("void main() {}", "void main() {}") != 0);
        assertTrue(OpenGlHelper.checkGLError("createProgram"));
    }
}
