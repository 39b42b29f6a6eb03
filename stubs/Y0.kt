// Stand-in for a factory the shrinker merged into the package-less class Y0: q(28, _) makes
// Google-IAP's connector.
import com.limurse.iap.IapConnector

object Y0 {
    @JvmStatic
    fun q(kind: Int, flag: Boolean): IapConnector = IapConnector()
}
