/*
 * Declares the two offer wall actions that AdTapjoy and AdSponsorpay implement.
 */
package com.obvovel.AdSystem;

interface AdOfferwall {
    void ShowOfferWall();
    void CloseOfferWall();
}
