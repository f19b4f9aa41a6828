package io.github.prireno.maihoku.features.mimessage.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.SubscriptionManager
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentity
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentityStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimIdentityStore
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridge
import io.github.prireno.maihoku.features.mimessage.message.MiMessageEventProcessor
import io.github.prireno.maihoku.features.mimessage.message.MiMessageInboxCoordinator
import io.github.prireno.maihoku.features.mimessage.message.MiMessageInboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutgoingRecord
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutgoingStatus
import io.github.prireno.maihoku.features.mimessage.presence.MiMessagePresenceManager
import io.github.prireno.maihoku.features.mimessage.presence.XiaomiContactResolver
import io.github.prireno.maihoku.features.mimessage.transport.MiMessagePacketCodec
import io.github.prireno.maihoku.features.mimessage.transport.SlimProtocol
import io.github.prireno.maihoku.features.mimessage.transport.XiaomiPushClient
import io.github.prireno.maihoku.features.mimessage.transport.XiaomiPushState
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps the Push connection of the activated account (SIM slot 0) and runs the three actions
 * MiMessageManager sends: START, QUERY_MI_MESSAGE_PRESENCE and QUEUE_MI_MESSAGE_OUTGOING.
 * Incoming messages go to the inbox and on to the default SMS host; queued messages are sent
 * once the connection is bound, and every status change goes back to the host. The SIM the
 * connection bound with is recorded; another SIM, at a later start or while running, turns the
 * feature off. The connection is rebuilt when the default network changes.
 */
class MiMessageCoreService : Service() {
    /** One thread for stores, sends and Push callbacks, so their order is kept. */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "MaiHoku-MiMessage-Core").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    private var identity: MiMessageIdentity? = null
    private var client: XiaomiPushClient? = null
    /** The SIM in slot 0 (subscription id and SIM id hash) when the connection was made. */
    private var sim: Pair<Int, String>? = null
    private val subscriptionsChanged = object : SubscriptionManager.OnSubscriptionsChangedListener() {
        override fun onSubscriptionsChanged() {
            worker.execute { runCatching { checkSim() } }
        }
    }
    private val defaultNetwork = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            client?.reconnectIfNetworkChanged(network)
        }
    }
    private lateinit var inbox: MiMessageInboxStore
    private lateinit var outbox: MiMessageOutboxStore
    private lateinit var presence: MiMessagePresenceManager
    private lateinit var coordinator: MiMessageInboxCoordinator

    override fun onCreate() {
        super.onCreate()
        inbox = MiMessageInboxStore(this)
        outbox = MiMessageOutboxStore(this)
        presence = MiMessagePresenceManager(this) { client }
        coordinator = MiMessageInboxCoordinator(
            repository = inbox,
            ackSender = { jid, packetId -> checkNotNull(client).sendReceivedAck(jid, packetId) },
            dispatcher = { MiMessageInboxBridge.dispatch(this, it) },
        )
        outbox.recoverInterrupted().forEach(::reportStatus)
        getSystemService(SubscriptionManager::class.java)?.addOnSubscriptionsChangedListener(subscriptionsChanged)
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(defaultNetwork)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotice()
        worker.execute {
            runCatching {
                if (!connect()) return@runCatching
                when (intent?.action) {
                    MiMessageInboxBridge.ACTION_QUERY_PRESENCE -> intent.getStringExtra(MiMessageInboxBridge.KEY_PRESENCE_PHONE)?.let(presence::request)
                    MiMessageInboxBridge.ACTION_QUEUE_OUTGOING -> {
                        outbox.enqueue(
                            requestId = intent.getStringExtra(MiMessageInboxBridge.KEY_OUTGOING_REQUEST_ID).orEmpty(),
                            hostPackage = intent.getStringExtra("outgoing_host_package").orEmpty(),
                            phoneNumber = intent.getStringExtra("outgoing_phone").orEmpty(),
                            body = intent.getStringExtra("outgoing_body").orEmpty(),
                        )
                        sendQueued()
                    }
                }
            }.onFailure { error ->
                MaiHokuLog.e(TAG, "Mi Message core action ${intent?.action} failed", error)
                if (identity == null) {
                    MiMessageManager.disableForStartupFailure(this, MiMessageRuntimeStatus.FAILED)
                    stopSelf()
                }
            }
        }
        return START_STICKY
    }

    /** False when the SIM differs from the one the last connection bound with: the feature is then off. */
    private fun connect(): Boolean {
        if (client != null) return true
        val current = currentSim()
        if (MiMessageManager.invalidateBindingIfChanged(this, current?.first, current?.second)) return false
        val loaded = MiMessageIdentityStore.load(this, 0)
        identity = loaded
        sim = current
        client = XiaomiPushClient(this, loaded, listener(loaded), autoReconnect = true).also { it.start() }
        return true
    }

    private fun currentSim(): Pair<Int, String>? = runCatching {
        XiaomiSimIdentityStore.loadForCurrentSubscription(this, 0).let { it.subscriptionId to it.simIdHash }
    }.getOrNull()

    /** While connected, a SIM other than the bound one (or none) turns the feature off and ends the connection. */
    private fun checkSim() {
        val bound = sim ?: return
        val current = currentSim()
        val state = when {
            current == null -> MiMessageRuntimeStatus.SIM_IDENTITY_UNAVAILABLE
            current != bound -> MiMessageRuntimeStatus.SIM_CHANGED
            else -> return
        }
        client?.close()
        client = null
        MiMessageManager.disableForSimChange(this, state)
        stopSelf()
    }

    private fun listener(local: MiMessageIdentity) = object : XiaomiPushClient.Listener {
        override fun onStateChanged(state: XiaomiPushState, detail: String?) {
            runCatching { MiMessageManager.recordPushState(this@MiMessageCoreService, state.name) }
            presence.onPushState(state)
            if (state == XiaomiPushState.BOUND) {
                sim?.let { (subscriptionId, simIdHash) ->
                    runCatching { MiMessageManager.recordBoundIdentity(this@MiMessageCoreService, subscriptionId, simIdHash) }
                }
                worker.execute {
                    coordinator.retryPendingAcks()
                    sendQueued()
                }
            }
        }

        override fun onPresence(packet: SlimProtocol.PresencePacket) = presence.onPresence(packet)

        override fun onMessage(packet: MiMessagePacketCodec.MessagePacket) {
            worker.execute { runCatching { handle(MiMessageEventProcessor.classify(packet, local)) } }
        }
    }

    private fun handle(event: MiMessageEventProcessor.Event) {
        when (event) {
            is MiMessageEventProcessor.Event.IncomingSms -> coordinator.receive(event, subscriptionId = -1)
            is MiMessageEventProcessor.Event.ServerAccepted ->
                outbox.markServerAccepted(event.messageId)?.let(::reportStatus)
            is MiMessageEventProcessor.Event.DeliveryReceipt ->
                if (event.errorType == null) {
                    outbox.markDelivered(event.messageId)?.let(::reportStatus)
                } else {
                    outbox.findByPacketId(event.messageId)
                        ?.let { outbox.markFailed(it.requestId, event.errorReason ?: event.errorType) }
                        ?.let(::reportStatus)
                }
            is MiMessageEventProcessor.Event.Unsupported -> MaiHokuLog.d(TAG, "Ignored stanza reason=${event.reason}")
        }
    }

    /** Sends what is queued while bound; a recipient without the service fails its record. */
    private fun sendQueued() {
        val connected = client?.takeIf { it.state == XiaomiPushState.BOUND } ?: return
        outbox.pendingToSend().forEach { record ->
            if (!outbox.markResolving(record.requestId)) return@forEach
            runCatching {
                val mid = presence.sendTargetMid(record.phoneNumber)
                    ?: XiaomiContactResolver.resolvePhoneToMid(this, record.phoneNumber).mid
                val packetId = connected.sendSms(mid, record.body)
                outbox.markSubmitted(record.requestId, packetId, mid)
                outbox.findByRequestId(record.requestId)?.let(::reportStatus)
                main.postDelayed({ worker.execute { expireReceipt(packetId) } }, RECEIPT_TIMEOUT_MS)
            }.onFailure { error ->
                outbox.markFailed(record.requestId, error.javaClass.simpleName)?.let(::reportStatus)
            }
        }
    }

    /** A message still without the server's receipt becomes UNCONFIRMED. */
    private fun expireReceipt(packetId: String) {
        if (outbox.findByPacketId(packetId)?.status != MiMessageOutgoingStatus.SUBMITTED) return
        outbox.markUnconfirmed(packetId)?.let(::reportStatus)
    }

    private fun reportStatus(record: MiMessageOutgoingRecord) {
        MiMessageInboxBridge.dispatchOutgoingStatus(this, record.hostPackage, record.requestId, record.status, record.error)
    }

    private fun startForegroundNotice() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.mx_settings_title), NotificationManager.IMPORTANCE_MIN))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(getString(R.string.mx_settings_title))
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        getSystemService(SubscriptionManager::class.java)?.removeOnSubscriptionsChangedListener(subscriptionsChanged)
        getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(defaultNetwork)
        main.removeCallbacksAndMessages(null)
        // The stores close only after the worker's current task has finished with them.
        worker.shutdownNow()
        worker.awaitTermination(5, TimeUnit.SECONDS)
        client?.close()
        presence.close()
        inbox.close()
        outbox.close()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MiMessageCore"
        private const val CHANNEL = "mi_message_core"
        private const val NOTIFICATION_ID = 0x4D58
        private const val RECEIPT_TIMEOUT_MS = 60_000L
    }
}
