/*
 * Callbacks a banner service uses to report ready, failed and clicked banners, offer wall
 * failures, and ad screens shown or dismissed.
 */
package com.obvovel.AdSystem;

interface AdServiceListener {
    void BannerFail(ADSERVICES bannertype);

    void BannerClick(ADSERVICES bannertype);

    void BannerReady(ADSERVICES bannertype);

    void OfferwallFail(ADSERVICES bannertype);

    void onShowAdScreen(ADSERVICES adService);

    void onDismissAdScreen(ADSERVICES adService);
}
