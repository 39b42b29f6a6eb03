/*
 * Runs one dialog or result action chosen by kind, using three captured values plus the invoked
 * argument, each cast to the type that kind expects. The actions cover a promotion tap, two
 * clipboard copies, saving a picked preference value, checking a picked folder URI, filling a
 * purchase dialog builder and launching a purchase through the billing flow. Every branch returns
 * Unit, and a mismatched kind and argument type fails with ClassCastException at the first cast.
 */
package app.ui.dialog

import com.code.app.R
import actions.ButtonAction
import alert.AlertBuilder
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import app.download.ui2.ButtonBinding
import app.util.ClipboardUtils
import app.util.PreferencesProvider
import app.util.ToastUtils
import billing.BillingFlowParams
import billing.ProductDetails
import billing.ProductDetailsParams
import billing.SubscriptionOffer
import com.code.app.safhelper.SafHelper
import com.code.app.view.main.reward.RewardProfileFragment
import com.code.app.view.main.reward.model.BuyItem
import com.code.app.view.more.MoreTabFragment
import com.code.app.view.more.settings.SettingsActivity
import com.code.domain.app.model.AppConfig
import com.code.domain.app.model.Promotion
import com.google.android.gms.internal.play_billing.q
import com.limurse.iap.f_2
import java.util.ArrayList

class DialogActionFunction(
    @JvmField val subject: Any?,
    @JvmField val detail: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        when (kind) {
            0 -> {
                val callback = subject as PromotionDialogHelper
                val promotion = detail as Promotion
                val context = extra as Context

                // The interaction flag is written before the link is opened, so it is recorded
                // even when the promotion has no link.
                callback.preferences().edit().putBoolean("LAST_PROMOTION_INTERACT_PREF_KEY", true).apply()
                val link = promotion.link
                if (link != null) {
                    PromotionDialogHelper.openLink(context, link)
                }
                // isShowing is cleared in every case, whether or not a link was opened.
                callback.isShowing = false
            }

            // Copy the update URL to the clipboard.
            1 -> {
                val activity = subject as FragmentActivity
                val config = detail as AppConfig

                val callback = extra as MoreTabFragment
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Kinds 1 and 2 differ only in the copied text: the config's update URL here, the
                // captured string in the next branch. Both use an empty clip label.
                val clip = ClipData.newPlainText("", config.updateUrl)
                ClipboardUtils.copy(clipboard, clip, callback.context, 2131952108)
            }

            // Copy the given text to the clipboard.
            2 -> {
                val activity = subject as FragmentActivity
                val token = detail as String

                val callback = extra as MoreTabFragment
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("", token)
                ClipboardUtils.copy(clipboard, clip, callback.context, 2131952108)
            }

            3 -> {
                val preference = subject as Preference
                val activity = detail as FragmentActivity
                val fragment = extra as SettingsActivity.SettingsFragment

                // A null or empty result leaves both the summary and the stored value unchanged.
                val result = o as String?
                if (!result.isNullOrEmpty()) {
                    preference.summary = result
                    PreferencesProvider
                        .defaultPreferences(activity)
                        .edit()
                        .putString(fragment.getString(2131952310), result)
                        .apply()
                }
            }

            4 -> {
                val safHelper = subject as SafHelper
                val activity = detail as FragmentActivity
                val onUriReceived = extra as (Any?) -> Any?

                val uriString = o as String
                // Short-circuiting skips the accessibility check for an empty string, and only an
                // accessible folder URI reaches the callback.
                if (uriString.isEmpty() || !safHelper.isFolderAccessible(activity, uriString)) {
                    ToastUtils.showToast(activity, 2131951909)
                } else {
                    onUriReceived.invoke(uriString)
                }
            }

            5 -> {
                val buttons = subject as ButtonBinding
                val profileFragment = detail as RewardProfileFragment
                val buyItem = extra as BuyItem

                val builder = o as AlertBuilder
                // The binding's root becomes the dialog body. The positive button is wired to a
                // ButtonAction of kind 16 that carries the fragment and the item to buy.
                builder.customView = buttons.root
                builder.negativeButton(R.string.label_close)
                builder.positiveButton(
                    2131952468,
                    ButtonAction(16, profileFragment, buyItem)
                )
            }

            // Launch the billing flow for the given product.
            else -> {
                val billingClientType = subject as String
                val iapManager = detail as f_2
                val activity = extra as FragmentActivity

                // A null result does nothing, so no flow is launched when no product details
                // arrive.
                val productDetails = o as ProductDetails?
                if (productDetails != null) {
                    val productDetailsParamsList = ArrayList<ProductDetailsParams>()
                    val productDetailsParamsBuilder = ProductDetailsParams.Builder()
                    productDetailsParamsBuilder.c = productDetails

                    // The one-time offer token is set first. For subscriptions it is overwritten
                    // below when a first offer exists.
                    val oneTimeOfferToken = productDetails.oneTimeOfferDetails()?.offerToken
                    if (oneTimeOfferToken != null) {
                        productDetailsParamsBuilder.e = oneTimeOfferToken
                    }

                    if (billingClientType == "subs") {
                        val offers = productDetails.subscriptionOffers
                        if (offers != null) {
                            // Only the first subscription offer is used, and a missing list or
                            // missing first offer leaves the earlier token in place.
                            val offerDetailsList = offers.getOrNull(0) as SubscriptionOffer?
                            if (offerDetailsList != null) {
                                val selectedOfferToken = offerDetailsList.offerToken
                                // An empty token on that offer throws IllegalArgumentException
                                // instead of launching the flow.
                                if (TextUtils.isEmpty(selectedOfferToken)) {
                                    throw IllegalArgumentException("offerToken can not be empty")
                                }

                                productDetailsParamsBuilder.e = selectedOfferToken
                            }
                        }
                    }

                    if (productDetailsParamsBuilder.c == null) {
                        throw NullPointerException("ProductDetails is required for constructing ProductDetailsParams.")
                    }
                    productDetailsParamsList.add(ProductDetailsParams(productDetailsParamsBuilder))

                    // Validation runs on a copy of the list, which must be non-empty and hold no
                    // null entries; otherwise IllegalArgumentException is thrown.
                    val productDetailsParamsList2: List<ProductDetailsParams?> = ArrayList(productDetailsParamsList)
                    val isEmpty = productDetailsParamsList2.isEmpty()
                    if (isEmpty) {
                        throw IllegalArgumentException("Details of the products must be provided.")
                    }
                    for (productDetailsParam in productDetailsParamsList2) {
                        if (productDetailsParam == null) {
                            throw IllegalArgumentException("ProductDetailsParams cannot be null.")
                        }
                    }

                    val billingFlowParams = BillingFlowParams()
                    // hasPackageName is true only when the first product's JSON has a non-empty
                    // packageName. optString yields an empty string for a missing key, which
                    // counts as false.
                    billingFlowParams.hasPackageName =
                        !isEmpty &&
                        !(productDetailsParamsList2[0] as ProductDetailsParams).productDetails.json
                            .optString("packageName").isEmpty()
                    billingFlowParams.accountId = null
                    val hasExtraParams = !TextUtils.isEmpty(null) ||
                        !TextUtils.isEmpty(null)
                    val hasInvalidExternalTransaction =
                        hasExtraParams && !TextUtils.isEmpty(null)
                    if (hasInvalidExternalTransaction) {
                        throw IllegalArgumentException(
                            "Please provide Old SKU purchase information(token/id) or " +
                            "original external transaction id, not both."
                        )
                    }
                    billingFlowParams.updateParams = null
                    billingFlowParams.skuList = ArrayList()
                    billingFlowParams.productParams = q.l(productDetailsParamsList2)

                    // The flow is launched with the activity and the assembled params, and the
                    // action returns no purchase result itself.
                    iapManager.i.launchBillingFlow(activity, billingFlowParams)
                }
            }
        }
        return Unit
    }
}
