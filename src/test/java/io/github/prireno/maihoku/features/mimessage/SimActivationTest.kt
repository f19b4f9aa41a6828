package io.github.prireno.maihoku.features.mimessage

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentityStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportChallengeStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimAccountBridge
import io.github.prireno.maihoku.features.mimessage.ui.PassportCaptchaActivity
import io.github.prireno.maihoku.features.mimessage.ui.XiaomiSimActivationActivity
import io.github.prireno.maihoku.features.mimessage.ui.pendingIntent
import io.github.prireno.maihoku.standin.AccountServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SimActivationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun insertSim() {
        StandInSim.insert(app)
        // Every test runs with this same ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c0e9a7b3d2a41")
    }

    @After
    fun forgetServer() {
        // Cleared so the next test does not reach a server that has already been closed.
        System.clearProperty("maihoku.xiaomi.account.host")
    }

    @Test
    fun activatesTheSimAndTheBridgeReportsTheAccount() {
        AccountServer(StandInTls.server, mapOf("00101" to "1065000")).use { server ->
            val activity = activate(server)
            await { status(activity) == app.getString(R.string.mx_activation_success) }

            assertTrue(XiaomiSimAccountBridge.status(app, 0).getBoolean("mixin_ready"))
            // The server must hold an account under the mid the module saved, with the number the
            // SMS was delivered from.
            assertEquals("+15550100", server.account(MiMessageIdentityStore.load(app, 0).mid)?.phone)
        }
    }

    @Test
    fun aSignInThatNeedsVerificationFinishesFromTheCaptchaScreen() {
        AccountServer(StandInTls.server, mapOf("00101" to "1065000"), verifySignIn = true).use { server ->
            val activity = activate(server)
            await { status(activity) == app.getString(R.string.mx_activation_challenge) }
            // While the challenge is open, the bridge must not report the account as ready.
            assertFalse(XiaomiSimAccountBridge.status(app, 0).getBoolean("mixin_ready"))

            // The activation screen's next started activity is the captcha screen, built here from
            // that intent.
            val captcha = Robolectric.buildActivity(PassportCaptchaActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val screen = content(captcha, 0)
            // The person opens the verification page and types the token it shows.
            val page = XiaomiPassportChallengeStore.load(app, 0)!!.challenge.captchaUrl!!
            (screen.getChildAt(2) as EditText).setText(URL(page).readText())
            // Child 3 of the captcha screen submits the typed token.
            screen.getChildAt(3).performClick()
            await { (screen.getChildAt(0) as TextView).text == app.getString(R.string.mx_credentials_saved) }
            assertTrue(XiaomiSimAccountBridge.status(app, 0).getBoolean("mixin_ready"))
        }
    }

    /** Prepares the activation, sends the uplink SMS and lets the carrier deliver it; returns the activity. */
    private fun activate(server: AccountServer): XiaomiSimActivationActivity {
        // Set before the activity starts, so the activity's first request goes to this server.
        System.setProperty("maihoku.xiaomi.account.host", server.host)
        val activity = startActivation()
        // The first click prepares the activation, and the button then offers to send the SMS.
        primary(activity).performClick()
        await { primary(activity).text == app.getString(R.string.mx_sms_send_continue) }
        primary(activity).performClick()
        // Sending asks for confirmation in a dialog, and only its positive button sends the SMS.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { primary(activity).text == app.getString(R.string.mx_sms_receipt_pending) }
        // The screen sends on subscription 1, so the shadow for that id holds the message.
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).lastSentTextMessageParams
        assertEquals("1065000", sms.destinationAddress)
        // The carrier carries the SMS to the gateway and reports it sent.
        server.deliverSms("+15550100", sms.text)
        // Replays the sent PendingIntent's saved intent as an ordered broadcast with RESULT_OK,
        // after the gateway already holds the SMS.
        app.sendOrderedBroadcast(shadowOf(sms.sentIntent).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        return activity
    }

    @Test
    fun anEmptyOrMalformedConfigurationShowsTheError() {
        // One case is an empty body and one is truncated JSON, and both must yield the same
        // CONFIG_NETWORK_ERROR message.
        listOf("", "{\"code\":0,").forEach { answer ->
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                httpsConfigurator = HttpsConfigurator(StandInTls.server)
                createContext("/") { exchange ->
                    exchange.sendResponseHeaders(200, if (answer.isEmpty()) -1 else answer.length.toLong())
                    exchange.responseBody.use { it.write(answer.toByteArray()) }
                }
                start()
            }
            // Port 0 picked a free port, so the host property names that port.
            System.setProperty("maihoku.xiaomi.account.host", "localhost:${server.address.port}")
            val activity = startActivation()
            primary(activity).performClick()
            val expected = app.getString(R.string.mx_activation_prepare_failed, "CONFIG_NETWORK_ERROR", "Could not load activation configuration")
            await { status(activity) == expected }
            // Stopped each round, so the next answer gets its own server on a new port.
            server.stop(0)
        }
    }

    /** Opens the activity the way a host's settings page does, through the account bridge's PendingIntent. */
    private fun startActivation(): XiaomiSimActivationActivity {
        // The bridge's Bundle must carry a PendingIntent under this key, and checkNotNull fails
        // the test if it does not.
        val pending: PendingIntent = checkNotNull(XiaomiSimAccountBridge.startActivation(app, 0).pendingIntent("pending_intent"))
        return Robolectric.buildActivity(XiaomiSimActivationActivity::class.java, shadowOf(pending).savedIntent).setup().get()
    }

    /** The activity's own view tree, [depth] levels below the content frame's first child. */
    private fun content(activity: Activity, depth: Int = 1): ViewGroup =
        (0 until depth).fold(activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup) { group, _ ->
            group.getChildAt(0) as ViewGroup
        }

    private fun primary(activity: Activity) = content(activity).getChildAt(4) as Button

    private fun status(activity: Activity) = (content(activity).getChildAt(3) as TextView).text.toString()

    private fun await(condition: () -> Boolean) {
        // The loop makes up to 1500 tries, sleeping 20 ms after each failed check, which gives
        // about 30 seconds of wall time.
        repeat(1500) {
            // Runs every main-looper task that is due, and the sleep gives background threads time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Condition not reached")
    }
}
