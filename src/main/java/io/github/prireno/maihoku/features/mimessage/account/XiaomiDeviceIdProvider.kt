/*
 * Picks one device identifier and returns it hashed, together with the name of its source and the
 * raw OAID. It gathers device facts through feature checks and reflection, asks
 * XiaomiDeviceIdPolicy for an ordered list of sources, and takes the first source that yields a
 * usable value. Reflection failures become null or a fallback value, so a missing MIUI class just
 * moves the loop on to the next source. Running out of sources throws XiaomiActivationException.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest

object XiaomiDeviceIdProvider {
    fun resolve(context: Context): XiaomiDeviceIdentifiers {
        val appContext = context.applicationContext!!
        // The OAID is looked up once here and returned in the result, whichever source wins.
        val oaid = resolveOaid(appContext)
        val hasTelephony = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        // This only checks that the MIUI class can be loaded; the actual call into it happens
        // later in miuiDeviceId.
        val miuiTelephonyAvailable = runCatching { Class.forName("miui.telephony.TelephonyManager") }.isSuccess
        val restricted = XiaomiDeviceIdPolicy.isImeiRestricted(
            apiLevel = Build.VERSION.SDK_INT,
            restrictImeiProperty = ro("ro.miui.restrict_imei"),
            isMiuiTablet = miuiObject("miui.os.Build", "IS_TABLET", false),
        )
        for (source in XiaomiDeviceIdPolicy.candidateOrder(restricted, Build.DEVICE, hasTelephony, miuiTelephonyAvailable)) {
            // Any exception from a source becomes null, and null becomes an empty string after
            // trimming, so a failing source is skipped just like an empty one.
            val candidate = runCatching {
                when (source) {
                    "miui_device_id" -> miuiDeviceId()
                    "oaid" -> oaid
                    "xiaomi_cloud_id" -> cloudId(appContext)
                    "android_id_fallback" -> Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
                    "wifi_mac_fallback" -> wifiMac(appContext)
                    else -> null
                }
            }.getOrNull()?.trim().orEmpty()
            // A value that is blank, "0", or the text null in any letter case counts as unusable.
            if (candidate.isNotEmpty() && candidate != "0" && !candidate.equals("null", true)) {
                // A short MIUI id throws here instead of falling through to another source; in the
                // policy, that source is the only entry in its list.
                if (source == "miui_device_id" && candidate.length < 14) {
                    throw XiaomiActivationException("INVALID_MIUI_DEVICE_ID", "MIUI TelephonyManager returned a device ID shorter than the original validity threshold")
                }
                return XiaomiDeviceIdentifiers(hash16(candidate), source, oaid)
            }
        }
        throw XiaomiActivationException("NO_DEVICE_ID", "No device identifier is available through the original Xiaomi fallback policy")
    }

    /**
     * Returns null when the class or method is absent, when the call throws, or when the result is
     * not a String.
     */
    fun resolveOaid(context: Context): String? = runCatching {
        val provider = Class.forName("com.android.id.impl.IdProviderImpl").getDeclaredConstructor().newInstance()
        provider.javaClass.getMethod("getOAID", Context::class.java).invoke(provider, context.applicationContext) as? String
    }.getOrNull()

    /**
     * SHA-1 gives 20 bytes, which URL-safe Base64 renders as 28 characters ending in one padding
     * character. Only the first 16 are kept, so the padding never appears. The input is encoded as
     * UTF-8.
     */
    internal fun hash16(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
            .let { Base64.encodeToString(it, Base64.NO_WRAP or Base64.URL_SAFE) }
            .take(16)

    @SuppressLint("HardwareIds")
    private fun miuiDeviceId(): String? {
        val type = Class.forName("miui.telephony.TelephonyManager")
        val manager = type.getMethod("getDefault").invoke(null)
        return type.getMethod("getMiuiDeviceId").invoke(manager) as? String
    }

    /**
     * If the provider call returns null, no id is read; otherwise the id comes from the result_id
     * key.
     */
    private fun cloudId(context: Context): String? =
        context.contentResolver.call(Uri.parse("content://com.xiaomi.cloud.cloudidprovider"), "getCloudId", null, null)?.getString("result_id")

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun wifiMac(context: Context): String? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Android 6 and later answer every app with the same placeholder address.
        return wifi?.connectionInfo?.macAddress?.takeIf { it != "02:00:00:00:00:00" }
    }

    /**
     * Reads a system property through the hidden SystemProperties class. Any reflection failure
     * yields null, which isImeiRestricted treats like an unset property.
     */
    private fun ro(name: String): String? = runCatching {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as? String
    }.getOrNull()

    /**
     * Reads a static boolean field. A missing class or field gives the fallback, which is false at
     * its one call site.
     */
    private fun miuiObject(type: String, field: String, fallback: Boolean): Boolean = runCatching {
        Class.forName(type).getField(field).getBoolean(null)
    }.getOrDefault(fallback)
}
