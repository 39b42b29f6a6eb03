/*
 * Bundles a dozen small callback, factory and provider interfaces into one class whose behaviour
 * is picked by the kind number given at construction, plus shared helpers in its companion. Most
 * instance members return fixed values or do nothing. The ones with logic compare a status value
 * with a limit, build a list-preference summary, derive request configs and wrap a repository in a
 * flowable. The companion holds AES encrypt and decrypt helpers built on one PBKDF2 key
 * derivation, JSON conversions for string maps and extras bundles, and logging calls passed on to
 * every CrashReporter reporter. Crypto failures call resetAll on those reporters before returning
 * an empty result.
 */
package app.ads

import com.code.app.R
import analytics.AnalyticsLogger
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import consent.ConsentFormCache
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.download.ConsentCallback
import app.download.ConsentConstants
import charset.CharsetHolder
import com.code.data.utils.EncryptUtils
import config.ConfigFactory
import config.RequestConfig
import consent.ConsentForm
import consent.ConsentRequest
import encryption.EncryptedSource
import entries.EntryHolder
import errors.ErrorListener
import extras.ExtrasBundle
import flowable.FlowableFactory
import forms.LoadError
import holders.Holder
import listeners.ConsentListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import media.MediaFlowable
import meta.MetaProvider
import meta.StatusSource
import options.ConsentOptions
import app.logging.CrashReporter
import repository.RepoFlowable
import repository.Repository
import requests.RequestOptions
import reset.Resettable
import result.StatusResult
import retry.RetryPolicy
import sources.SourceFactory
import status.StatusProvider
import tasks.Loadable
import io.reactivex.rxjava3.functions.Consumer
import java.nio.charset.Charset
import java.util.LinkedHashMap
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * kind selects per-instance behaviour: 20 picks the tag and config strings, 25 changes toString,
 * and the secondary constructor always fixes it at 24.
 */
class AppMediator(val kind: Int) : StatusProvider,
    Loadable,
    Consumer<Any>,
    ConfigFactory,
    SourceFactory,
    Preference.SummaryProvider<Preference>,
    ErrorListener,
    EncryptedSource,
    SuccessContinuation<Any?, Boolean?>,
    AnalyticsLogger,
    MetaProvider,
    Resettable {

    /**
     * The form and cache built here are locals, so the instance keeps nothing from them beyond
     * kind 24.
     */
    constructor(context: Context, consentCallback: ConsentListener) : this(24) {
        val consentForm = ConsentForm(context)
        val consentTool = ConsentFormCache(consentCallback)
        // Swap in the new form and drop everything cached for the previous one
        if (consentForm !== (consentTool.F_3 as ConsentForm?)) {
            consentTool.F_3 = consentForm
            (consentTool.e as HashMap<*, *>).clear()
            (consentTool.E as HashMap<*, *>).clear()
        }
    }

    override fun computeStatus(
        context: Context,
        source: String,
        settings: StatusSource
    ): StatusResult {
        val metaReader = StatusResult()
        metaReader.value = settings.readValue(context, source).also { metaReader.value = it }
        // The limit is read with true as the last argument and stored as the threshold. For
        // example, value 5 with limit 3 gives -1 and value 2 with limit 7 gives 1. Value 0 with
        // limit 0 gives 0 because that check runs before the >= test.
        val snapshot = settings.readLimit(context, source, true)
        metaReader.threshold = snapshot
        // 0 when both are missing, -1 when the local value wins, 1 otherwise
        metaReader.comparison = if (metaReader.value == 0 && snapshot == 0) 0 else if (metaReader.value >= snapshot) -1 else 1
        return metaReader
    }

    /**
     * Fixed answers whatever the input: scale 1, minScale 0, always empty and never at its limit.
     */
    override val scale: Float
        get() = 1.0f

    override val isEmpty: Boolean
        get() = true

    override fun supports(entriesCount: Float): Boolean {
        error("not implemented")
    }

    override fun createHolder(): Holder {
        error("not implemented")
    }

    /**
     * The JSON payload is ignored; the result depends only on the current time, as
     * createRequestConfig shows.
     */
    override fun createConfig(
        options: RequestOptions,
        payload: JSONObject
    ): RequestConfig =
        createRequestConfig(options)

    /**
     * Only kind 20 has a tag; every other kind, including 24 from the secondary constructor, gets
     * an empty one.
     */
    override val encryptedTag: String
        get() = when (kind) {
            20 -> "kGeds5Us4Q2agkIhkVfr+FC4pjC9Pn6W+EpJpP+LdbCG5aacOAjd/s3dYNJHKq7h"

            else -> ""
        }

    /**
     * Kind 20 gets its own value, and all other kinds share the second one.
     */
    override val encryptedConfig: String
        get() = when (kind) {
            20 -> "HvdNwHPvLiqIUVD3OVef4fTyLUSXYnCQVN4e6V0DyG6mg3u3mpPZ2Zm/dkOttk2VWNIcMASfdh1WPOmYgYvWCrVT1rsIb+NVnptuuhhEYIcNVqQVsshHJe82PPhItuztvqbpV9W7PEvcp3ip/mzeIba+IXQfNzyJPBd4WkoK2AdUrYj77EgkYInw1GJoUIqujziY2kreGzTZcDrlq736+9VQ9OT+7xyW6tmjiVHW5iC80AKuiMABPQmdwNW4firxQIHGIoSc0mjnthOWyYPj6DpheoSW9TuEuD9FxGHb8UYM/X1RxBSMe+NaFjV9c40lc4d6RlwgHDBK1gmQIqR/efR22lcQDV64023yvmMzBsUEaDNZEIU85zxPYXQmxG9fRfIhhJeM+Yv4lBr5xtWhoDrW9MlDo8sg8k7o8PAd0N9GpQ8quThxf8PawQwqa7jZfUTQum9cj6EqX5TN8XWy5yCbFw5ykZUtdWHSnDpxfHpjb1/Iy808GzN/4hWi8+TqbYxxQRtLSAn+J89PoE0D18BQpumMb0ttOtrZmEiHcado6oFZKpSzrNdUNeObVLZ8VyXQo72EqRF5KRzt6uC6nxvo3vqsa5UsAEd7Xhwk4aw="

            else -> "HvdNwHPvLiqIUVD3OVef4fTyLUSXYnCQVN4e6V0DyG5oz7zF6r1EE9pX25vdamG135PR/ja8q2AMeyrZLMK1mRvZlQALiyKfZMNZjrIYeNCwJlkRcdp/kAPYnsMritVAsHmOLHcSnQN9NJtBbSwUc0pNoXOn6XZO0j4ceHnwM+dWm12/iIzQcvFVLfI7ZJs68sKBgUrXqY3k0owNpfL2/4KfByexUAzBgaSR5idP5n/ilEWlUkyBPzvK+aglmsFqL5M+xOXr2I5WW5dwZYH/8MARMmjze2wSDBfSSSE1vnzGkYFAyM6NmiNGy0iAYSk+pbmGMJ81BzPzm2ILI2C+TJk1gZUrCUN3hjWedXZRj4tTdpOi57zw490q0HB1fLjVzeoHmZB3SAicX0N/jSmdE3hUc9GobX9Xugbl2pb7xhQqPeAtSln9K4jnpp1erHCuqyYowal34cqATYnxoGJsL52pyjFvCgKwhEpaEXIDu/7vjpHcQkTW97EScMObjQeRIVqQRnDbv+j6F/q/ifa3xaQlCV6G8KBEMRp3d9/pONN4CEkeXP5HbyYnW64xvH6y4ZgTolOubz7zhf0QmTiTjfoe9+j3LPA1WP1u3VsPNODYnnUoQrBdm4cEqgdAZYwI9ZShNeblgUzALFb6hDtMgquo/nlGGy3QW8wlL68EVRtysQ0HI9yS+ZWTzhnI7wurb9o6cKfke8pm6a+N82alW3fpXi96Fh+QxCYU4NkM/LA0h5f4Cipfg1b5WX8f8uz7Ue1o4sg5JSZgssx4ZCPH45eoa3zioSCZfJ3ZHsm/nHeok1rnBh8UYQCv61Bubh/drhii991ckElxFJ1KVoRnUNhbXhfa6wWcUhb+7BL3SyWw5A6oCRMhTTm8vueKHotY3AdZH3gq1tXaz+zjLMKNuekNHvyUY4H5tHhviqf9CoCOnaRVHdZCWGqwciw8rdGh0Zxl6OMXQ3nEFfo02rwic7xSzKwn+SPCF5hael616k7ZHTpNNWzQBsCoTZzWcG1JAcWa5MrvLlTd+oQZIMX7Vqp49XEOSxAdD4A2Y1e2+g1TfOVz+zIwfL5GzmL3CkfJ6kwv0pATnEHEqzAlpPXegG01hFGLFCptyXUEEFTO7hxfjwt9YcoQaorLLJ9Eb4uRULaQNvEFy/nV5QRWFrOjzM9BNMldC+UCxykelWd3gRmmRDiWxi32qvRLB83x6hsR9oW+RAx6RHNvDH2dV0PjBS3vV5+EM1lfv72MdU2FgeVbKkNEFRrbes8AuWsZRCcgGJZWJPwsBT2J/IYMQzZTjjYTffTaGZVRgPAiZkYeyeZtr4UExBc+5aC7LNht6PoLHrWpyttAWdcwj7BHntqk0+W99SCkGVCOjz2eond6ZQeEHoE+e6IegBhvm6h1S7wOIEn+dpALP4uPI6Ux+pPomYEH/SKScFFEc2rvGWNXSgeEICXOkknPIuLy4xMbVSrsZJFwhZZkNZEqVCpSeSw/u5Dutmiz7/ecitV53XYabfw6SQp06AQD1iktQcbnw0YgZMPMYWj2pH/pNXuLdt+0Ry0I1bid+pKK+55F9uScCigbXsbA3D23+dIJwhuIg3g2NvTvyG42Rw+NxdiyPtdxQPkfneFHCkqvDVh9f6TMqnv2kLhmkod+VX2dT/4okYx1LaD7S0VyRLx8X1vqE0I8xsGDFwgtLfdBpcQqGrWIrxfiluMe/aU4o8MfVdHE477NH9h77D6uFa0b/ZceCNR/ZvRARM6piQ+r4tUnIpORYfrDgm+d2fJ2S1oW+OwAwcwicRpnOovMXZS/Dd0vIqzRP1xQhAL+sBhP87YrqRcYI7yNi0+OjmcDN05aPZl9rymXOi2z7cRbO2lO6wx/DwkLWanI4sTaZUKAtT1s36NnQuN9o6z0VdfE4xFOxEPjyKt3twBVFeeWyld+McrnlGtDtRqv9Wo0fa4ipSuOqKRoChdqHHYdsgi32W121EtuSHfn0xRVpgbeY22uQLEdiuWl5hFjQ2L4q9LO8RqSPGPNa0OB3O933MLPlVwdEwubF2gj7pJDUZVzUfnaaN7ch9UCEZZ1KW4c7SC0fgvxY4CtObkrxPr+Q7mIzjyB37AzVdX9UldIfWNErINKAO7fLPkcKtrUno1bVx43GVSwkHL4wPGRsu+zd+aPoEDcaokC/9NJL//I7rvdEmMWnmlPIwB30oEtonwkXKL6XI0rY1r+gtQ="
        }

    override val minScale: Float
        get() = 0.0f

    override fun isLimitReached(channelCount: Float): Boolean =
        false

    /**
     * arg must be a Repository, or the cast throws ClassCastException; it is always wrapped with 0
     * as the second RepoFlowable argument.
     */
    override fun createFlowable(arg: Any): MediaFlowable {
        val diff = arg as Repository
        return FlowableFactory.create(
            RepoFlowable(
                diff,
                0
            )
        )
    }

    override fun createEntry(): Any {
        return EntryHolder()
    }

    /**
     * preference must be a ListPreference or the cast throws. The summary is the display entry at
     * the index of the stored value. For example, value "b" with entry values ["a", "b"] gives
     * index 1 and shows entries[1].
     */
    override fun provideSummary(preference: Preference): CharSequence? {
        val listPref = preference as ListPreference
        val selectedIdx = listPref.findIndexOfValue(listPref.value)
        val options = listPref.entries
        val resolvedValue = if (options != null && selectedIdx >= 0) options[selectedIdx] else null
        // A missing value (index -1), missing entries or an empty entry text all fall back to the
        // not-set string resource, so this branch never returns null in practice.
        return if (TextUtils.isEmpty(resolvedValue)) {
            listPref.context.getString(R.string.pref_summary_not_set)
        } else {
            val idx = listPref.findIndexOfValue(listPref.value)
            val entries = listPref.entries
            if (idx >= 0 && entries != null) {
                entries[idx]
            } else {
                null
            }
        }
    }

    /**
     * Only the failure code is logged; the error is not passed on or retried.
     */
    override fun onLoadFailed(div: LoadError) {
        Log.e("UserMessagingPlatform", "Failed to load and cache a form, error=".plus(div.code))
    }

    /**
     * Accepts and discards every value.
     */
    override fun accept(inputValue: Any) {
    }

    /**
     * Returns an already-completed task holding true, whatever input the previous task produced.
     */
    override fun then(inputValue: Any?): Task<Boolean?> {
        return Tasks.forResult<Boolean?>(true)
    }

    /**
     * The bundle is always dropped; level 3 is Log.DEBUG, so the note appears only when debug
     * logging is enabled for that tag.
     */
    override fun logAnalyticsEvent(breadcrumb: Bundle) {
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d(
                "FirebaseCrashlytics",
                "Skipping logging Crashlytics event to Firebase, no Firebase Analytics",
                null as Throwable?
            )
        }
    }

    /**
     * Only kind 25 has a custom name; other kinds use the default Object string.
     */
    override fun toString(): String {
        return when (kind) {
            25 -> "EmptyConsumer"
            else -> super.toString()
        }
    }


    companion object {
        var instance: AppMediator? = null

        /**
         * Reverses encryptAes: the text is Base64-decoded, then decrypted with the same derived
         * key and IV. Any failure, including bad Base64, a wrong key or bad padding, calls
         * resetAll and returns an empty string instead of throwing.
         */
        fun decryptAes(
            textToDecrypt: String,
            key: String?,
            decryptCall: String?
        ): String {
            return try {
                // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which
                // the catch below handles.
                val keyBytes = Base64.decode(textToDecrypt, 0)
                // A null key falls back to EncryptUtils.getEncK() and a null salt to the built-in
                // one, so callers passing nulls on both sides still derive matching keys. If
                // deriveKey fails and returns no bytes, SecretKeySpec throws and the catch handles
                // it.
                val secretKey = SecretKeySpec(
                    deriveKey(
                        key ?: EncryptUtils.getEncK(),
                        decryptCall ?: "PBKDF2_SALT_PLACEHOLDER"
                    ), "AES"
                )

                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                // The IV is fixed and built exactly as in encryptAes. Password, salt and IV bytes
                // must all match the encrypting side, or doFinal fails with a padding error.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec("8119745113154120".toByteArray(CharsetHolder.encoding)))
                val decrypted = cipher.doFinal(keyBytes) ?: return ""

                // The plaintext bytes are turned into text with the platform default charset
                // rather than CharsetHolder.encoding.
                val charset = Charset.defaultCharset()
                String(decrypted, charset)
            } catch (e: Throwable) {
                resetAll()
                ""
            }
        }

        // Settings that expire one hour from now
        private fun createRequestConfig(requestOptions: RequestOptions): RequestConfig {
            // The requestOptions argument is not read, so every call gives the same retry, consent
            // and numeric settings. Only the expiry, computed from the clock at call time,
            // differs.
            return RequestConfig(
                System.currentTimeMillis() + 3600000,
                RetryPolicy(8, 1),
                ConsentOptions(
                    true, false, false
                ),
                10.0,
                1.2,
                60
            )
        }

        /**
         * Each logging helper passes its arguments unchanged to every registered reporter in list
         * order; with no reporters it does nothing.
         */
        fun logVerbose(vararg args: Any?) {
            for (logTool in CrashReporter.reporters) {
                logTool.logVerbose(*args)
            }
        }

        fun logWarning(vararg args: Any?) {
            for (logTool in CrashReporter.reporters) {
                logTool.logWarning(*args)
            }
        }

        /**
         * An empty map gives "{}" without building a JSONObject. Keys must be Strings or the cast
         * throws ClassCastException, which is rethrown unchanged.
         */
        fun mapToJson(headerMap: Map<*, *>): String {
            return try {
                if (headerMap.isEmpty()) {
                    "{}"
                } else {
                    val jsonObject = JSONObject()
                    val entry = headerMap.entries
                    // Android's JSONObject.put with a null value removes the key, so null-valued
                    // entries drop out of the result.
                    for ((key, value) in entry) jsonObject.put(key as String, value)
                    jsonObject.toString()
                }
            } catch (e: Throwable) {
                throw e
            }
        }

        /**
         * Also called from the crypto helpers' catch blocks, so any encrypt, decrypt or
         * key-derivation failure resets every reporter.
         */
        fun resetAll() {
            for (logTool in CrashReporter.reporters) {
                logTool.resetAll()
            }
        }

        /**
         * Text is encoded with CharsetHolder.encoding, encrypted with AES in CBC mode with PKCS5
         * padding using the PBKDF2-derived key and the fixed IV, then Base64-encoded with DEFAULT
         * flags, which can insert line breaks. Any failure calls resetAll and returns an empty
         * string.
         */
        fun encryptAes(
            textToEncrypt: String,
            key: String?,
            decryptCall: String?
        ): String {
            return try {
                val secretKey = SecretKeySpec(
                    deriveKey(
                        key ?: EncryptUtils.getEncK(),
                        decryptCall ?: "PBKDF2_SALT_PLACEHOLDER"
                    ), "AES"
                )

                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    secretKey,
                    IvParameterSpec("8119745113154120".toByteArray(CharsetHolder.encoding))
                )
                // Base64.DEFAULT output wraps long text, and decryptAes decodes it with the same
                // flag, so the round trip matches.
                val encrypted = cipher.doFinal(textToEncrypt.toByteArray(CharsetHolder.encoding)) ?: return ""
                Base64.encodeToString(encrypted, 0)
            } catch (e: Throwable) {
                resetAll()
                ""
            }
        }

        /**
         * Entry order follows the JSONObject key iterator, which the LinkedHashMap keeps.
         */
        fun jsonToMap(jsonString: String?): LinkedHashMap<String, String> {
            val map = LinkedHashMap<String, String>()
            // A NULL column (null here) reads as no entries.
            if (jsonString == null) return map
            // Malformed JSON throws JSONException here; unlike the crypto helpers, nothing catches
            // it.
            val jsonObject = JSONObject(jsonString)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getString turns non-string values such as numbers or booleans into their text
                // form, so every value ends up a String.
                val value = jsonObject.getString(key)
                map[key] = value
            }
            return map
        }

        fun logDebug(vararg args: Any?) {
            for (logTool in CrashReporter.reporters) {
                logTool.logDebug(*args)
            }
        }

        fun logError(vararg args: Any?) {
            for (logTool in CrashReporter.reporters) {
                logTool.logError(*args)
            }
        }

        /**
         * Works like mapToJson but reads the bundle's map view; the same String-key cast applies.
         */
        fun extrasToJson(extras: ExtrasBundle): String {
            return try {
                if (extras.isEmpty()) {
                    "{}"
                } else {
                    val jsonObject = JSONObject()
                    for ((key, value) in extras.asMap()) jsonObject.put(key as String, value)
                    jsonObject.toString()
                }
            } catch (e: Throwable) {
                throw e
            }
        }

        /**
         * Same parsing as jsonToMap, with the result wrapped in an ExtrasBundle; a null input
         * gives an empty bundle.
         */
        fun jsonToExtras(jsonString: String?): ExtrasBundle {
            val map = LinkedHashMap<String, String>()
            // A NULL column (null here) reads as no entries.
            if (jsonString == null) return ExtrasBundle(map)
            val jsonObject = JSONObject(jsonString)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.getString(key)
                map[key] = value
            }
            return ExtrasBundle(map)
        }

        /**
         * Clears the cache of every registered reporter in list order.
         */
        fun clearCache() {
            for (logTool in CrashReporter.reporters) {
                logTool.clearCache()
            }
        }

        // 128-bit AES key derived with PBKDF2; an empty key is returned on failure
        private fun deriveKey(password: String, iv: String): ByteArray {
            return try {
                // The salt parameter is named iv but is used only as the PBE salt. Ten iterations
                // with a 128-bit length give 16 key bytes, the AES-128 key size.
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(
                        PBEKeySpec(
                            password.toCharArray(),
                            iv.toByteArray(CharsetHolder.encoding),
                            10,
                            128
                        )
                    ).encoded
            } catch (e: Throwable) {
                resetAll()
                // The caller's SecretKeySpec rejects an empty array, so its own catch runs as well
                // and resetAll is called twice for one failure.
                ByteArray(0)
            }
        }

        /**
         * The returned form has the request and callback attached but is not loaded here.
         */
        fun createConsentForm(context: Context, callback: ConsentCallback): ConsentForm {
            val defaults = ConsentConstants.defaults
            // Device description built from the OS release, model and build display id
            val strings = context.getString(
                2131952489,
                Build.VERSION.RELEASE,
                Build.MODEL,
                Build.DISPLAY
            )
            // The request carries only the device description; all other fields keep their
            // defaults.
            val request = ConsentRequest().apply {
                deviceInfo = strings
            }
            // The callback is set after construction, so anything the constructor does runs before
            // a callback exists.
            return ConsentForm(context, request).apply {
                this.callback = callback
            }
        }
    }
}
