// Stand-in for the ad library's ads.AdState: whether ads are held back.
package ads

class AdState {
    var isSuppressed = false
}
