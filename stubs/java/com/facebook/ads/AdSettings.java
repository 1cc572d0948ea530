// Stand-in for Facebook Audience Network's com.facebook.ads.AdSettings: test devices are noted only.
package com.facebook.ads;

public class AdSettings {
    /**
     * Ignored here; Audience Network serves test ads to a device whose hash was added.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
