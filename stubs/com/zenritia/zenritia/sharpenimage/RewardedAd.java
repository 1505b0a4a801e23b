// Stand-in for a rewarded-ad service, which is not rebuilt here. No ad is ever available from it,
// so it never grants a reward by itself; only a test's own call to grantReward does.
package com.zenritia.zenritia.sharpenimage;

public class RewardedAd {
    private final Runnable onUserEarnedReward;

    public RewardedAd(Runnable onUserEarnedReward) {
        this.onUserEarnedReward = onUserEarnedReward;
    }

    /** Returns whether an ad was shown: never, here. */
    public boolean show() {
        return false;
    }

    /** For tests: what a real service does once the user has watched an ad. */
    public void grantReward() {
        onUserEarnedReward.run();
    }
}
