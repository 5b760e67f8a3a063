// Stand-in for Yandex Mobile Ads: the data of a tracked impression (the blank ads served here
// track none).
package com.yandex.mobile.ads.common;

public interface ImpressionData {

    String getRawData();
}
