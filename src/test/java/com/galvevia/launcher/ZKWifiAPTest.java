package com.galvevia.launcher;

import static org.junit.Assert.*;

import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.ConnectException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZKWifiAPTest.HotspotShadow.class)
public class ZKWifiAPTest extends LauncherTestBase {

    /** A device whose platform reports the hotspot state 10-based, as later firmwares do. */
    @Implements(WifiManager.class)
    public static class HotspotShadow extends ShadowWifiManager {
        static int apState;

        @Implementation
        protected int getWifiApState() {
            return apState;
        }
    }

    // Direct mode: with the AP preference unset the server starts only once the hotspot is up
    @Test
    public void directModeServesOnlyOnceTheHotspotIsUp() throws Exception {
        context().getSharedPreferences("ApPrefs", 0).edit().clear().commit();
        HotspotShadow.apState = 10; // disabling: it did not come up
        startDisplay();
        waitFor("the hotspot", () -> zkLog().contains("setWifiApEnabled result = 10"));
        idle();
        try {
            get("http://127.0.0.1:8082/");
            fail("server started without the hotspot");
        } catch (ConnectException expected) {
        }
        controller.pause().stop().destroy();

        context().getSharedPreferences("ApPrefs", 0).edit().clear().commit();
        HotspotShadow.apState = 13; // enabled
        startDisplay();
        waitFor("the hotspot", () -> Launcher.m_apEnabled);
        assertTrue(get("http://127.0.0.1:8082/").contains("<li>"));
    }

    @Test
    public void tenBasedStatesReadAsTheirOffsets() {
        HotspotShadow.apState = 13;
        ZKWifiActivity wifiActivity = Robolectric.buildActivity(ZKWifiActivity.class).setup().get();
        assertEquals(13, ZKWifiAP.WIFI_AP_STATE_ENABLED);
        assertEquals("Change to Network mode", wifiActivity.btnWifiAP.getText());
        assertFalse(wifiActivity.btnWifiSetting.isEnabled());
        assertTrue(Launcher.m_apEnabled);
    }
}
