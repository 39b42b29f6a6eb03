// Stand-in for play-services-ads' preloaded ad entry.
package app.rewarded

interface LoadedAd
