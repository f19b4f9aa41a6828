package io.github.prireno.maihoku.features.mimessage

import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import com.android.messaging.datamodel.DataModel
import com.android.messaging.datamodel.data.ConversationData
import com.android.messaging.datamodel.data.MessageData
import com.android.messaging.ui.conversation.ComposeMessageView
import com.android.messaging.ui.conversation.ConversationFragment
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.ModuleHost
import io.github.prireno.maihoku.features.mimessage.account.MiMessageCredentialStore
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentity
import io.github.prireno.maihoku.features.mimessage.account.XiaomiMixinServiceCredentials
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimUserCredentials
import io.github.prireno.maihoku.features.mimessage.core.MiMessageCoreService
import io.github.prireno.maihoku.features.mimessage.core.MiMessageManager
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostBridge
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridge
import io.github.prireno.maihoku.features.mimessage.message.MiMessageInboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutboxStore
import io.github.prireno.maihoku.features.mimessage.presence.MiMessagePresencePolicy
import io.github.prireno.maihoku.features.mimessage.transport.MiMessagePacketCodec
import io.github.prireno.maihoku.features.mimessage.transport.XiaomiPushClient
import io.github.prireno.maihoku.features.mimessage.transport.XiaomiPushState
import io.github.prireno.maihoku.standin.AccountServer
import io.github.prireno.maihoku.standin.PushServer
import io.github.prireno.maihoku.standin.TelephonySmsProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTelephony
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val GOOGLE_MESSAGES = "com.google.android.apps.messaging"
    private val AOSP_MESSAGING = "com.android.messaging"
    private val accounts = AccountServer(StandInTls.server, emptyMap())
    private val push = PushServer(accounts)
    private var core: ServiceController<MiMessageCoreService>? = null

    /** A host app's process as the module's host-side code sees it: its own package name. */
    private class Host(base: Context, private val name: String) : ContextWrapper(base) {
        override fun getPackageName() = name
        override fun getApplicationContext() = this
    }

    private class HostApplication(base: Context, name: String) : Application() {
        init {
            attachBaseContext(Host(base, name))
        }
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
        signIn(a)
        listOf(GOOGLE_MESSAGES to "hello", AOSP_MESSAGING to "second").forEachIndexed { index, (host, body) ->
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(host)
            val hostContext = Host(app, host)
            // The compose screen asks for presence first, which hands the module the host's token.
            MessagingHostBridge.requestPresence(hostContext, app.packageName, b.phone)
            await { MiMessageInboxBridge.isValidHostToken(app, host, token(hostContext)) }
            MessagingHostBridge.queueOutgoing(hostContext, app.packageName, "request-000000000$index", b.phone, body)
            await { outgoing("request-000000000$index") == "SERVER_ACCEPTED" }
        }

        core?.destroy()
        // B's phone runs Google Messages as its SMS app; the module's entry class sets up its inbox
        // bridge when the host's Application is created.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(GOOGLE_MESSAGES)
        Robolectric.setupContentProvider(TelephonySmsProvider::class.java, "sms")
        ModuleHost.load(GOOGLE_MESSAGES)
        Instrumentation().callApplicationOnCreate(HostApplication(app, GOOGLE_MESSAGES))
        signIn(b)
        await { MiMessageInboxStore(app).use { it.pendingImports().isEmpty() } && inbox().size == 2 }
        assertEquals(setOf("hello", "second"), inbox())
    }

    @Test
    fun anAospConversationSendsThroughThePushServiceNotTheCarrier() {
        val a = accounts.register("+15550100")
        val b = accounts.register("+15550200")
        val received = CopyOnWriteArrayList<String>()
        XiaomiPushClient(app, identity(b), object : XiaomiPushClient.Listener {
            override fun onMessage(packet: MiMessagePacketCodec.MessagePacket) {
                packet.smsBodyJson()?.optString("pdu")?.let(received::add)
            }
        }).use { phoneB ->
            phoneB.start()
            await { phoneB.state == XiaomiPushState.BOUND }
            signIn(a)
            // A's phone runs AOSP Messaging; the entry class installs its hooks and, once the app
            // starts, its inbox bridge.
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(AOSP_MESSAGING)
            Robolectric.setupContentProvider(TelephonySmsProvider::class.java, "sms")
            ModuleHost.load(AOSP_MESSAGING)
            val host = HostApplication(app, AOSP_MESSAGING)
            Instrumentation().callApplicationOnCreate(host)
            DataModel.setUp(host)
            val compose = ComposeMessageView(host, object : ComposeMessageView.Host {
                override fun getConversationSelfSubId() = 1
                override fun getRecipient() = b.phone
            })
            ConversationFragment(host, compose).onConversationParticipantDataLoaded(ConversationData(listOf(b.phone)))
            await { compose.composeEditText.hint == app.getString(R.string.mx_compose_hint) }

            compose.composeEditText.setText("hello")
            ComposeMessageView::class.java.getDeclaredMethod("sendMessageInternal", Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(compose, true)
            await { received == listOf("hello") && DataModel.get().database.find("1")?.status == MessageData.STATUS_OUTGOING_COMPLETE }
            assertNull(shadowOf(SmsManager.getDefault()).lastSentTextMessageParams)
        }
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

    private fun token(host: Context) = host.getSharedPreferences("maihoku_network_sms_bridge", Context.MODE_PRIVATE).getString("inbox_bridge_token", null).orEmpty()

    private fun outgoing(requestId: String) = MiMessageOutboxStore(app).use { it.findByRequestId(requestId)?.status }

    /** Saves an activated identity in slot 0 and starts the Push core for it, as the system runs the service. */
    private fun signIn(account: AccountServer.Account) {
        MiMessageCredentialStore.saveSimActivation(app, 0, "simhash${account.mid}".take(16).padEnd(16, '0'), "devicehash000000",
            account.phone, "2,00101${account.mid}", XiaomiSimUserCredentials(account.mid, account.passToken))
        MiMessageCredentialStore.saveMixinCredentials(app, 0,
            XiaomiMixinServiceCredentials(account.mid, account.token!!, account.security!!, "cid"), identity(account).resource)
        MiMessageManager.start(app)
        core = Robolectric.buildService(MiMessageCoreService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        await { MiMessageManager.runtimeSnapshot(app).pushState == "BOUND" }
    }

    private fun await(condition: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Later starts (queued messages, presence queries) go to the running service.
            generateSequence { shadowOf(app).nextStartedService }.forEach { core?.get()?.onStartCommand(it, 0, 2) }
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Condition not reached")
    }
}
