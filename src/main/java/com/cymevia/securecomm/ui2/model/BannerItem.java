/*
 * Holds one BannerData value that can be read and replaced; the class adds no behaviour of its
 * own.
 */
package com.cymevia.securecomm.ui2.model;

import com.cymevia.securecomm.ui2.model.data.BannerData;

public class BannerItem {

    private BannerData bannerData;

    public BannerItem(BannerData bannerData) {
        this.bannerData = bannerData;
    }

    public BannerData getBannerData() {
        return bannerData;
    }

    public void setBannerData(BannerData bannerData) {
        this.bannerData = bannerData;
    }
}
