// Stand-in for Lottie's network fetch settings (LottieNetworkFetcher options).
package app.fetch

class FetchConfig
