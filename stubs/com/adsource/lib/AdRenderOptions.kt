// Stand-in for com.adsource.lib.AdRenderOptions: how a source renders an ad into a container.
package com.adsource.lib

class AdRenderOptions
