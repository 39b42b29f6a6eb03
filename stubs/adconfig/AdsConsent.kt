// Stand-in for the ad library's adconfig.AdsConsent (UMP consent): consent is not required here.
package adconfig

class AdsConsent {
    fun canShowAds(): Boolean = true
}
