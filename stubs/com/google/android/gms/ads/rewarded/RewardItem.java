// Stand-in for Google Mobile Ads (AdMob): the reward a rewarded ad grants; a blank house ad has no
// reward configured, so it grants amount 0 of type "".
package com.google.android.gms.ads.rewarded;

/**
 * No getType() or getAmount(), unlike the real RewardItem.
 */
public final class RewardItem {

    private final String type;
    private final int amount;

    RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "RewardItem{type=" + type + ", amount=" + amount + "}";
    }
}
