package io.github.prireno.maihoku.features.mimessage

import android.app.Application
import android.app.Instrumentation
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.android.messaging.datamodel.DataModel
import com.android.messaging.datamodel.data.ConversationData
import com.android.messaging.datamodel.data.MessageData
import com.android.messaging.ui.appsettings.ApplicationSettingsActivity
import com.android.messaging.ui.conversation.ComposeMessageView
import com.android.messaging.ui.conversation.ConversationFragment
import com.google.android.apps.messaging.label.settings.MessageOrganizationSettingsActivity
import com.google.android.apps.messaging.label.settings.MessageOrganizationSettingsFragment
import com.google.android.apps.messaging.main.MainActivity
import com.google.android.apps.messaging.settings.GeneralSettingsFragment
import com.google.android.apps.messaging.shared.datamodel.BugleDatabase
import com.google.android.apps.messaging.shared.datamodel.data.datatypes.MessageIdType
import com.google.android.apps.messaging.shared.sms.SmsSender
import io.github.prireno.maihoku.ModuleHost
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.account.MiMessageCredentialStore
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentity
import io.github.prireno.maihoku.features.mimessage.account.XiaomiMixinServiceCredentials
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimIdentityStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimUserCredentials
import io.github.prireno.maihoku.features.mimessage.core.MiMessageCoreService
import io.github.prireno.maihoku.features.mimessage.core.MiMessageManager
import io.github.prireno.maihoku.features.mimessage.core.MiMessageRuntimeStatus
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostBridge
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridge
import io.github.prireno.maihoku.features.mimessage.message.MiMessageInboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutgoingStatus
import io.github.prireno.maihoku.features.mimessage.presence.MiMessagePresencePolicy
import io.github.prireno.maihoku.features.mimessage.transport.XiaomiPushClient
import io.github.prireno.maihoku.features.mimessage.transport.XiaomiPushState
import io.github.prireno.maihoku.standin.AccountServer
import io.github.prireno.maihoku.standin.PushServer
import io.github.prireno.maihoku.standin.TelephonySmsProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBroadcastReceiver
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val GOOGLE_MESSAGES = "com.google.android.apps.messaging"
    private val AOSP_MESSAGING = "com.android.messaging"
    private val accounts = AccountServer(StandInTls.server, emptyMap())
    private val push = PushServer(accounts)
    private var core: ServiceController<MiMessageCoreService>? = null

    /** A host app's process as the module's host-side code sees it: its own package name. */
    private open class Host(base: Context, private val name: String) : ContextWrapper(base) {
        override fun getPackageName() = name
        override fun getApplicationContext() = this
    }

    private class HostApplication(base: Context, name: String) : Application() {
        init {
            attachBaseContext(Host(base, name))
        }
    }

    /**
     * A host app whose broadcasts share the app's identity with the receiver (API 34's BroadcastOptions, which
     * Robolectric does not deliver), as the module's bridge asks.
     */
    private class SharingHost(base: Context, name: String) : Host(base, name) {
        override fun sendOrderedBroadcast(intent: Intent, permission: String?, options: Bundle?, receiver: BroadcastReceiver?,
                                          scheduler: Handler?, code: Int, data: String?, extras: Bundle?) {
            SharedIdentity.sender = packageName
            sendOrderedBroadcast(intent, permission, receiver, scheduler, code, data, extras)
        }
    }

    /** AOSP Messaging's settings screen, inside its own app. */
    class AospSettings : ApplicationSettingsActivity() {
        override fun getApplicationContext(): Context = SharingHost(super.getApplicationContext(), "com.android.messaging")
    }

    /** The sender's identity as a receiver reads it on API 34 and later. */
    @Implements(BroadcastReceiver::class)
    class SharedIdentity : ShadowBroadcastReceiver() {
        @Implementation
        protected fun getSentFromUid() = if (sender == null) Process.INVALID_UID else HOST_UID

        @Implementation
        protected fun getSentFromPackage() = sender

        companion object {
            const val HOST_UID = 10_123
            var sender: String? = null
        }
    }

    /** Google Messages' "Message organization" settings, inside its own app. */
    class GoogleOrganization : MessageOrganizationSettingsActivity() {
        override fun getApplicationContext(): Context = SharingHost(super.getApplicationContext(), "com.google.android.apps.messaging")
    }

    /** Google Messages' main screen, inside its own app. */
    class GoogleMain : MainActivity() {
        override fun getApplicationContext(): Context = Host(super.getApplicationContext(), "com.google.android.apps.messaging")
    }

    @Before
    fun pointAtStandIns() {
        // No Android network here: the module's sockets and lookups go through the JVM's.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c0e9a7b3d2a41")
        System.setProperty("maihoku.xiaomi.account.host", accounts.host)
        System.setProperty("maihoku.xiaomi.push.endpoint", push.endpoint)
    }

    @After
    fun stop() {
        core?.destroy()
        push.close()
        accounts.close()
        System.clearProperty("maihoku.xiaomi.account.host")
        System.clearProperty("maihoku.xiaomi.push.endpoint")
    }

    @Test
    fun messagesFromBothHostsReachTheOtherAccount() {
        val a = accounts.register("+15550100")
        val b = accounts.register("+15550200")
        Robolectric.setupContentProvider(TelephonySmsProvider::class.java, "sms")
        // B's phone is online while A's apps open the conversation, so they learn B has the service.
        val phoneB = XiaomiPushClient(app, identity(b)).apply { start() }
        await { phoneB.state == XiaomiPushState.BOUND }
        signIn(a)

        // Google Messages on A's phone: the entry class hooks it, the app starts and opens conversations by their ids;
        // the badge on the compose field says which way a message goes.
        useSmsApp(GOOGLE_MESSAGES)
        fun open(phone: String) = Robolectric.buildActivity(GoogleMain::class.java,
            Intent().putExtra("conversation_id", BugleDatabase(app).use { it.conversationWith(phone) }.toString())).setup()
        fun badge(conversation: ActivityController<GoogleMain>) =
            conversation.get().findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) as TextView }
        val unknown = open("+15550999")
        await { badge(unknown).text == app.getString(R.string.mx_compose_sms_label) }
        unknown.pause().stop().destroy()
        val conversation = open(b.phone)
        await { badge(conversation).text == app.getString(R.string.mx_compose_network_label) }
        // AOSP Messaging on A's phone.
        val aosp = useSmsApp(AOSP_MESSAGING)
        DataModel.setUp(aosp)
        val compose = ComposeMessageView(aosp, object : ComposeMessageView.Host {
            override fun getConversationSelfSubId() = 1
            override fun getRecipient() = b.phone
        })
        ConversationFragment(aosp, compose).onConversationParticipantDataLoaded(ConversationData(listOf(b.phone)))
        await { compose.composeEditText.hint == app.getString(R.string.mx_compose_hint) }
        phoneB.close()

        // Each app sends the way it sends an SMS; the module takes the message off the carrier path.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(GOOGLE_MESSAGES)
        val row = app.contentResolver.insert(Uri.parse("content://sms/sent"), ContentValues().apply {
            put("address", b.phone)
            put("body", "hello")
            put("date", System.currentTimeMillis())
        })
        val sent = PendingIntent.getBroadcast(app, 0, Intent("test.SMS_SENT"), PendingIntent.FLAG_IMMUTABLE)
        SmsSender(sent).send(SmsSender.Recipient(b.phone), "hello", row, 1, "", false, MessageIdType("1"), System.currentTimeMillis())
        await { sentRecords() == setOf(GOOGLE_MESSAGES) }
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(AOSP_MESSAGING)
        compose.composeEditText.setText("second")
        ComposeMessageView::class.java.getDeclaredMethod("sendMessageInternal", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(compose, true)
        await { sentRecords() == setOf(GOOGLE_MESSAGES, AOSP_MESSAGING) && DataModel.get().database.find("1")?.status == MessageData.STATUS_OUTGOING_COMPLETE }
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).lastSentTextMessageParams)
        // Leaving the conversation ends its network mode (and the hooks' hold on later carrier sends).
        conversation.pause().stop().destroy()

        // B's phone, with Google Messages as its SMS app, comes online and gets both.
        endProcess()
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(GOOGLE_MESSAGES)
        signIn(b)
        await { MiMessageInboxStore(app).use { it.pendingImports().isEmpty() } && inbox().size == 2 }
        assertEquals(setOf("hello", "second"), inbox())
    }

    @Test
    @Config(shadows = [SharedIdentity::class])
    fun theSettingsPagesOpenAndToggleTheFeature() {
        StandInSim.insert(app)
        activate(accounts.register("+15550100"), XiaomiSimIdentityStore.loadForCurrentSubscription(app, 0).simIdHash)
        shadowOf(app.packageManager).setPackagesForUid(SharedIdentity.HOST_UID, AOSP_MESSAGING, GOOGLE_MESSAGES)
        toggleTwice(openAospPage())

        // Google Messages: the entry in its settings opens the module's page in its "Message organization" activity.
        ModuleHost.load(GOOGLE_MESSAGES)
        val google = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        google.supportFragmentManager.beginTransaction().add(android.R.id.content, GeneralSettingsFragment()).commitNow()
        preference(google, "maihoku_xiaomi_sms_entry").performClick()
        val opened = shadowOf(google).nextStartedActivity
        assertEquals(MessageOrganizationSettingsActivity::class.java.name, opened.component!!.className)
        toggleTwice(Robolectric.buildActivity(GoogleOrganization::class.java, opened).setup().get())
    }

    /** AOSP Messaging: the app's settings show the module's entry, which opens the module's page in the same activity. */
    private fun openAospPage(): FragmentActivity {
        ModuleHost.load(AOSP_MESSAGING)
        val settings = Robolectric.buildActivity(AospSettings::class.java).setup().get()
        preference(settings, "maihoku_xiaomi_sms_entry").performClick()
        return Robolectric.buildActivity(AospSettings::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    @Test
    @Config(shadows = [SharedIdentity::class])
    fun pushResumesWhenTheSmsAppStartsAndAChangedSimTurnsTheFeatureOff() {
        StandInSim.insert(app)
        shadowOf(app.packageManager).setPackagesForUid(SharedIdentity.HOST_UID, AOSP_MESSAGING)
        signIn(accounts.register("+15550100"), XiaomiSimIdentityStore.loadForCurrentSubscription(app, 0).simIdHash)
        // The module's process ends; the SMS app's next start brings Push back on the same SIM.
        endProcess()
        useSmsApp(AOSP_MESSAGING)
        startRequestedCore()
        await { MiMessageManager.runtimeSnapshot(app).pushState == "BOUND" }
        // Another SIM is in the slot at the next start.
        endProcess()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSubscriberId("001010987654321")
        useSmsApp(AOSP_MESSAGING)
        startRequestedCore()
        await { MiMessageManager.runtimeSnapshot(app).pushState == MiMessageRuntimeStatus.SIM_CHANGED }
        assertFalse(MiMessageManager.runtimeSnapshot(app).enabled)
        val status = preference(openAospPage(), "maihoku_xiaomi_push_status")
        await { status.summary == "${app.getString(R.string.mx_feature_disabled)} · ${app.getString(R.string.mx_connection_sim_changed)}" }
    }

    @Test
    fun aMessageWithoutTheServersReceiptEndsUnconfirmedAndTheHostHears() {
        val a = accounts.register("+15550100")
        val b = accounts.register("+15550200")
        signIn(a)
        useSmsApp(GOOGLE_MESSAGES)
        // Another connection of A's account binds later, so the server's receipts go to it.
        XiaomiPushClient(app, identity(a)).use { other ->
            other.start()
            await { other.state == XiaomiPushState.BOUND }
            assertTrue(MiMessageManager.queueOutgoing(app, "request-0000000001", GOOGLE_MESSAGES, b.phone, "hello"))
            // The server's receipt never comes to this connection: a minute after the send the message is unconfirmed.
            await {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
                outgoing()?.status == MiMessageOutgoingStatus.UNCONFIRMED
            }
        }
        assertEquals("SERVER_SENT_RECEIPT_TIMEOUT", outgoing()!!.error)
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == MiMessageInboxBridge.ACTION_OUTGOING_STATUS && it.`package` == GOOGLE_MESSAGES &&
                it.getStringExtra(MiMessageInboxBridge.KEY_OUTGOING_STATUS) == MiMessageOutgoingStatus.UNCONFIRMED
        })
    }

    private fun outgoing() = MiMessageOutboxStore(app).use { it.findByRequestId("request-0000000001") }

    /** Turns the Push feature on and off from the module's page, once its status has come. */
    private fun toggleTwice(page: FragmentActivity) {
        val toggle = preference(page, "maihoku_xiaomi_push_enabled")
        await { toggle.isEnabled && toggle.summary == app.getString(R.string.mx_toggle_enable) }
        toggle.performClick()
        await { toggle.isEnabled && toggle.summary == app.getString(R.string.mx_toggle_disable) }
        assertTrue(MiMessageManager.runtimeSnapshot(app).enabled)
        toggle.performClick()
        await { toggle.isEnabled && toggle.summary == app.getString(R.string.mx_toggle_enable) }
        assertFalse(MiMessageManager.runtimeSnapshot(app).enabled)
    }

    private fun preference(activity: FragmentActivity, key: String): Preference =
        when (val fragment = activity.supportFragmentManager.fragments.single()) {
            is MessageOrganizationSettingsFragment -> fragment.preferenceScreen.findPreference(key)!!
            else -> (fragment as PreferenceFragmentCompat).findPreference(key)!!
        }

    /** Makes [host] the SMS app and starts it in a new process: the entry class hooks it, then its Application is created. */
    private fun useSmsApp(host: String): Application {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(host)
        // The new process holds none of the bridge registrations that an earlier one (or another test) made.
        (MessagingHostBridge::class.java.getDeclaredField("receivers").apply { isAccessible = true }.get(null) as MutableMap<*, *>).remove(host)
        ModuleHost.load(host)
        return HostApplication(app, host).also { Instrumentation().callApplicationOnCreate(it) }
    }

    /** Hosts whose outgoing records the service accepted. */
    private fun sentRecords() = MiMessageOutboxStore(app).use { outbox ->
        outbox.recentHostStatusUpdates().filter { it.status == "SERVER_ACCEPTED" }.map { it.hostPackage }.toSet()
    }

    @Test
    fun presenceIsTrueForAnAccountOnlineAndFalseForAnUnknownNumber() {
        val a = accounts.register("+15550100")
        val b = accounts.register("+15550200")
        // B's phone is online with its own client.
        XiaomiPushClient(app, identity(b)).use { phoneB ->
            phoneB.start()
            await { phoneB.state == XiaomiPushState.BOUND }
            signIn(a)
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(GOOGLE_MESSAGES)
            listOf(b.phone, "+15550999").forEach { MessagingHostBridge.requestPresence(Host(app, GOOGLE_MESSAGES), app.packageName, it) }
            // The host first hears "unknown" for a number not yet probed, then the probe's answer.
            await { presence(b.phone) == true && presence("+15550999") != null }
            assertFalse(presence("+15550999")!!)
        }
    }

    @Test
    fun anEmptyBodyIsNotQueued() {
        signIn(accounts.register("+15550100"))
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(GOOGLE_MESSAGES)
        assertFalse(MessagingHostBridge.queueOutgoing(Host(app, GOOGLE_MESSAGES), app.packageName, "request-0000000000", "+15550200", ""))
        assertThrows(IllegalArgumentException::class.java) {
            MiMessageManager.queueOutgoing(app, "request-0000000000", GOOGLE_MESSAGES, "+15550200", "")
        }
    }

    /** Whether the last presence the module sent the host for [phone] allows a network message. */
    private fun presence(phone: String): Boolean? = shadowOf(app).broadcastIntents
        .lastOrNull { it.action == MiMessageInboxBridge.ACTION_PRESENCE_CHANGED && it.getStringExtra(MiMessageInboxBridge.KEY_PRESENCE_PHONE) == phone }
        ?.let {
            MiMessagePresencePolicy.supportsSms(
                it.getStringExtra(MiMessageInboxBridge.KEY_PRESENCE_STATUS).orEmpty(),
                it.getLongExtra(MiMessageInboxBridge.KEY_PRESENCE_CAPABILITIES, 0),
                it.getLongExtra(MiMessageInboxBridge.KEY_PRESENCE_EXPIRES_AT, 0),
                System.currentTimeMillis(),
            )
        }

    private fun identity(account: AccountServer.Account) = MiMessageIdentity(
        account.mid, account.token!!, account.security!!, "2,00101${account.mid}", "MXresource${account.mid}", account.phone,
    )

    /** Bodies in the phone's SMS inbox. */
    private fun inbox(): Set<String> = app.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, arrayOf("body"), null, null, null)!!
        .use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /** Saves an activated identity in slot 0 and starts the Push core for it, as the system runs the service. */
    private fun signIn(account: AccountServer.Account, simHash: String = "simhash${account.mid}".take(16).padEnd(16, '0')) {
        activate(account, simHash)
        MiMessageManager.start(app)
        startRequestedCore()
        await { MiMessageManager.runtimeSnapshot(app).pushState == "BOUND" }
    }

    /** Runs the service start the module asked for, as the system does. */
    private fun startRequestedCore() {
        await { shadowOf(app).peekNextStartedService() != null }
        core = Robolectric.buildService(MiMessageCoreService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** The module's process ends, and its Push core with it. */
    private fun endProcess() {
        core?.destroy()
        core = null
    }

    private fun activate(account: AccountServer.Account, simHash: String = "simhash${account.mid}".take(16).padEnd(16, '0')) {
        MiMessageCredentialStore.saveSimActivation(app, 0, simHash, "devicehash000000",
            account.phone, "2,00101${account.mid}", XiaomiSimUserCredentials(account.mid, account.passToken))
        MiMessageCredentialStore.saveMixinCredentials(app, 0,
            XiaomiMixinServiceCredentials(account.mid, account.token!!, account.security!!, "cid"), identity(account).resource)
    }

    private fun await(condition: () -> Boolean) {
        repeat(1500) {
            // The main looper's clock runs as the wall clock does here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Later starts (queued messages, presence queries) go to the running service.
            core?.let { running -> generateSequence { shadowOf(app).nextStartedService }.forEach { running.get().onStartCommand(it, 0, 2) } }
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Condition not reached")
    }
}
