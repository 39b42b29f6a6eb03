// Stand-in for play-services-base's parcel helper (zzc) whose class the merged code touches.
package binder

object ParcelCodecs {
    @JvmField
    val marker: ClassLoader? = ParcelCodecs::class.java.classLoader
}
