// Stand-in for play-services-ads' obfuscated mediation adapter creator (Ca).
package com.google.android.gms.internal.ads

class Ca_2
