// Stand-in for Google Mobile Ads (AdMob): the value of a paid impression. The blank house ads
// served here earn nothing, so no paid event (and no AdValue) is ever produced.
package com.google.android.gms.ads;

public final class AdValue {

    private final String currencyCode;
    private final long valueMicros;

    AdValue(String currencyCode, long valueMicros) {
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    @Override
    public String toString() {
        return "AdValue{currencyCode=" + currencyCode + ", valueMicros=" + valueMicros + "}";
    }
}
