/*
 * Checks the launch: the activity is resumed, the application instance is set, and the page is
 * loaded from the app's assets. It also checks that thirteen page objects are exposed and that the
 * native plugin knows five more by name.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import com.telsaro.base.BaseApplication;
import com.telsaro.base.plugins.AndroidNativePlugin;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void launcherStartsTheGamePageWithItsPlugins() {
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals(RuntimeEnvironment.getApplication(), BaseApplication.getInstance());
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        for (String name : new String[] {"AndroidNative", "DeviceInfoPlugin", "LocalPushesPlugin", "AppActivityPlugin",
                "AudioPlugin", "AdjustPlugin", "FirebasePlugin", "MessagesPlugin", "AdverstingPlugin", "FacebookPlugin",
                "PurchasesPlugin", "YooKassaPlugin", "AndroidSocialPlugin"}) {
            // The name is the assertion message, so a failure says which object is missing.
            assertNotNull(name, plugin(name));
        }
        AndroidNativePlugin nativePlugin = plugin("AndroidNative");
        for (String name : new String[] {"LocalStoragePlugin", "PurchasesPlugin", "AdMobPlugin", "ReviewPlugin", "YandexAdsPlugin"}) {
            // These plugins are checked only through AndroidNative, not looked up as page objects.
            assertTrue(name, nativePlugin.hasPlugin(name));
        }
    }
}
