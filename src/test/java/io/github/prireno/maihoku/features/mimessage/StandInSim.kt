/*
 * Gives a Robolectric application one active GSM SIM for the telephony code: it grants the
 * send-SMS and phone-state permissions, registers the subscription with the shadow
 * SubscriptionManager, and sets up the default TelephonyManager for it.
 */
package io.github.prireno.maihoku.features.mimessage

import android.Manifest
import android.app.Application
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** A SIM in slot 0 (subscription 1, MCC/MNC 001/01) that the module may read and send SMS from. */
object StandInSim {
    fun insert(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        val sim = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("001").setMnc("01").buildSubscriptionInfo()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(sim)
        val telephony = app.getSystemService(TelephonyManager::class.java)
        // Registers this manager for id 1, so createForSubscriptionId(1) returns the same object
        // and sees the phone type and subscriber id set next.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony)
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        // The subscriber id begins with 00101, the same MCC and MNC given to the subscription
        // above.
        shadowOf(telephony).setSubscriberId("001010123456789")
    }
}
