// Stand-in for play-services-ads' internal logger (zzm) under its second name.
package adlogging

typealias AdsLog = AdLog
