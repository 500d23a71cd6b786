// Stand-in for the TT (ByteDance Pangle) ad SDK: one ad request (code id, count, image size, reward) built by its Builder.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    String codeId;
    int adCount = 1;
    int imgAcceptedWidth;
    int imgAcceptedHeight;
    boolean supportDeepLink;
    int nativeAdType;
    int orientation;
    String userId;
    String rewardName;
    int rewardAmount;

    private AdSlot() {
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) { slot.codeId = codeId; return this; }

        public Builder setAdCount(int count) { slot.adCount = count; return this; }

        public Builder setImageAcceptedSize(int width, int height) {
            slot.imgAcceptedWidth = width;
            slot.imgAcceptedHeight = height;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) { slot.supportDeepLink = support; return this; }

        public Builder setNativeAdType(int type) { slot.nativeAdType = type; return this; }

        public Builder setOrientation(int orientation) { slot.orientation = orientation; return this; }

        public Builder setUserID(String userId) { slot.userId = userId; return this; }

        public Builder setRewardName(String name) { slot.rewardName = name; return this; }

        public Builder setRewardAmount(int amount) { slot.rewardAmount = amount; return this; }

        public AdSlot build() {
            return slot;
        }
    }
}
