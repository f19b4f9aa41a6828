package io.github.prireno.maihoku.features.mimessage.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentity
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentityStore
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridge
import io.github.prireno.maihoku.features.mimessage.message.MiMessageEventProcessor
import io.github.prireno.maihoku.features.mimessage.message.MiMessageInboxCoordinator
import io.github.prireno.maihoku.features.mimessage.message.MiMessageInboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutgoingRecord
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
 * once the connection is bound, and every status change goes back to the host.
 */
class MiMessageCoreService : Service() {
    /** One thread for stores, sends and Push callbacks, so their order is kept. */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "MaiHoku-MiMessage-Core").apply { isDaemon = true } }
    private var identity: MiMessageIdentity? = null
    private var client: XiaomiPushClient? = null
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
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotice()
        worker.execute {
            runCatching {
                connect()
                when (intent?.action) {
                    ACTION_QUERY_PRESENCE -> intent.getStringExtra("presence_phone")?.let(presence::request)
                    ACTION_QUEUE_OUTGOING -> {
                        outbox.enqueue(
                            requestId = intent.getStringExtra("outgoing_request_id").orEmpty(),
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

    private fun connect() {
        if (client != null) return
        val loaded = MiMessageIdentityStore.load(this, 0)
        identity = loaded
        client = XiaomiPushClient(this, loaded, listener(loaded), autoReconnect = true).also { it.start() }
    }

    private fun listener(local: MiMessageIdentity) = object : XiaomiPushClient.Listener {
        override fun onStateChanged(state: XiaomiPushState, detail: String?) {
            runCatching { MiMessageManager.recordPushState(this@MiMessageCoreService, state.name) }
            presence.onPushState(state)
            if (state == XiaomiPushState.BOUND) {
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
            }.onFailure { error ->
                outbox.markFailed(record.requestId, error.javaClass.simpleName)?.let(::reportStatus)
            }
        }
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
        const val ACTION_QUERY_PRESENCE = "io.github.prireno.maihoku.action.QUERY_MI_MESSAGE_PRESENCE"
        const val ACTION_QUEUE_OUTGOING = "io.github.prireno.maihoku.action.QUEUE_MI_MESSAGE_OUTGOING"
    }
}
