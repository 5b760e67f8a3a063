/*
 * Checks the values the device info and app activity plugins give the page: device name, platform,
 * language, version and the most recent console messages.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.ConsoleMessage;

import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.DeviceInfoPlugin;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

public class InfoPluginsTest extends AppTest {

    @Test
    public void deviceNameNamesTheMakerOnce() {
        DeviceInfoPlugin deviceInfo = plugin("DeviceInfoPlugin");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        assertEquals("samsung SM-G991B", deviceInfo.getDeviceName());

        // The maker is left out when the model already starts with it, ignoring case, so
        // "motorola" with "Motorola Edge 30" gives only the model.
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("Motorola Edge 30");
        assertEquals("Motorola Edge 30", deviceInfo.getDeviceName());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void appInfoForThePage() {
        AppActivityPlugin app = plugin("AppActivityPlugin");
        assertTrue(app.isAndroid());
        // The language comes from the de-rDE locale set by @Config, without the region.
        assertEquals("de", app.getDefaultLanguage());
        assertEquals("1.350.25", app.getVersion());
    }

    @Test
    public void lastFifteenConsoleMessages() {
        AppActivityPlugin app = plugin("AppActivityPlugin");
        assertEquals("", app.getLastConsoleMessages());
        for (int i = 1; i <= 16; i++) {
            page.getWebChromeClient().onConsoleMessage(
                    new ConsoleMessage("line " + i, "file:///android_asset/index.html", i, ConsoleMessage.MessageLevel.LOG));
        }
        assertEquals(IntStream.rangeClosed(2, 16).mapToObj(i -> "line " + i).collect(Collectors.joining(" - ")),
                app.getLastConsoleMessages());
    }
}
