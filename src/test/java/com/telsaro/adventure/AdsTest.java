/*
 * Checks the ad plugins reached through callNative: AdMob setup with test devices and content
 * rating, caching and showing interstitial and rewarded ads, failed loads, unknown names, and the
 * Yandex plugin that serves only rewarded ads. Results come back as native event scripts, which
 * events turns into readable lines.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class AdsTest extends AppTest {

    /**
     * The three %s take isTest, the comma-separated test device ids and the interstitial unit; the
     * rewarded unit is fixed.
     */
    private static final String ADMOB = "{\"isTest\": %s, \"testDevices\": \"%s\", \"adMob\": {\"interstitial\": \"%s\", \"rewarded\": \"unit-2\"}}";

    /** The native events posted since the last call, as "event param" with the param decoded. */
    private List<String> events() {
        // Keeps only native event scripts, rewrites each to the event name, a space and its second
        // argument, then URL-decodes the whole line so an encoded param reads as plain JSON.
        return scripts("telsaro.platform.nativeEvent(").stream()
                .map(s -> URLDecoder.decode(s.replaceAll("^telsaro\\.platform\\.nativeEvent\\(\"([^\"]*)\", \"(.*)\"\\)$", "$1 $2"),
                        StandardCharsets.UTF_8))
                .collect(Collectors.toList());
    }

    private void initAdMob(boolean isTest, String testDevices, String interstitial) throws Exception {
        callNative("AdMobPlugin.init", String.format(ADMOB, isTest, testDevices, interstitial));
        // A good init answers its callback with code 0 and an encoded empty object.
        assertEquals(Arrays.asList("telsaro.platform.callCallback(\"AdMobPlugin.init\", 0,\"%7B%7D\")"),
                scripts("AdMobPlugin.init"));
    }

    @Test
    public void adMobCachesAndShowsInterstitialAndRewarded() throws Exception {
        initAdMob(false, "device-a,device-b", "unit-1");
        RequestConfiguration config = MobileAds.getRequestConfiguration();
        // Besides the two given ids, three fixed ids are added as well.
        assertTrue(config.getTestDeviceIds().toString(), config.getTestDeviceIds().containsAll(Arrays.asList("device-a", "device-b",
                "e8179631-e64c-410c-bc99-fb08733cf1fc", "45f0caa5-d1ab-4b03-8e09-a0b63b17c181", "702110E45F5621A62417F91047FBF2D6")));
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_G, config.getMaxAdContentRating());

        callNative("AdMobPlugin.cache", "{\"name\": \"interstitial\"}");
        assertEquals(Arrays.asList("AdMobAds.onAdLoaded {\"name\":\"interstitial\"}"), events());
        callNative("AdMobPlugin.show", "{\"name\": \"interstitial\"}");
        assertEquals(Arrays.asList("AdMobAds.onAdOpened {\"name\":\"interstitial\"}", "AdMobAds.onAdClosed {\"name\":\"interstitial\"}"), events());

        callNative("AdMobPlugin.cache", "{\"name\": \"rewarded\"}");
        assertEquals(Arrays.asList("AdMobAds.onAdLoaded {\"name\":\"rewarded\"}"), events());
        callNative("AdMobPlugin.show", "{\"name\": \"rewarded\"}");
        assertEquals(Arrays.asList("AdMobAds.onAdOpened {\"name\":\"rewarded\"}", "AdMobAds.onReward {}",
                "AdMobAds.onAdClosed {\"name\":\"rewarded\"}"), events());

        // Showing the rewarded ad again without caching posts nothing, so a cached ad shows only
        // once.
        callNative("AdMobPlugin.show", "{\"name\": \"rewarded\"}");
        assertEquals("a shown ad is gone", 0, events().size());
    }

    @Test
    public void adMobFailedLoadAndUnknownName() throws Exception {
        // A test device is known to AdMob by the upper-case MD5 of its ANDROID_ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With isTest true and no ids given, this device's hashed id is added; an empty
        // interstitial unit makes the cache report onAdFailedToLoad.
        initAdMob(true, "", "");
        assertTrue(MobileAds.getRequestConfiguration().getTestDeviceIds().contains("CF0695687E0ECF2F10190D24F86D0D39"));

        callNative("AdMobPlugin.cache", "{\"name\": \"interstitial\"}");
        assertEquals(Arrays.asList("AdMobAds.onAdFailedToLoad {\"name\":\"interstitial\"}"), events());
        // Showing after the failed load, and caching or showing a name with no ad type, post no
        // script at all, not even an error.
        callNative("AdMobPlugin.show", "{\"name\": \"interstitial\"}");
        callNative("AdMobPlugin.cache", "{\"name\": \"banner\"}");
        callNative("AdMobPlugin.show", "{\"name\": \"banner\"}");
        assertEquals(0, scripts().size());
    }

    @Test
    public void yandexShowsOnlyRewarded() throws Exception {
        callNative("YandexAdsPlugin.init", "{\"adUnitId\": \"R-M-1\"}");
        assertEquals(Arrays.asList("telsaro.platform.callCallback(\"YandexAdsPlugin.init\", 0,\"%7B%7D\")"),
                scripts("YandexAdsPlugin.init"));

        callNative("YandexAdsPlugin.cache", "{\"name\": \"rewarded\"}");
        // Yandex events carry an empty object instead of the ad name.
        assertEquals(Arrays.asList("YandexAppAds.onAdLoaded {}"), events());
        callNative("YandexAdsPlugin.show", "{\"name\": \"rewarded\"}");
        assertEquals(Arrays.asList("YandexAppAds.onAdOpened {}", "YandexAppAds.onReward {}", "YandexAppAds.onAdClosed {}"), events());

        // Caching an interstitial fails at once with a single onAdFailedToLoad whose message
        // begins as asserted.
        callNative("YandexAdsPlugin.cache", "{\"name\": \"interstitial\"}");
        List<String> failed = events();
        assertEquals(1, failed.size());
        assertTrue(failed.get(0), failed.get(0).startsWith("YandexAppAds.onAdFailedToLoad {\"msg\":\"2 - only"));
    }
}
