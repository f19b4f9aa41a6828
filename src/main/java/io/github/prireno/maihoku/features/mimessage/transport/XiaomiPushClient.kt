/*
 * Keeps one TCP session to a Slim push server open on a background thread: it sends a CONN
 * handshake and a channel 3 BIND, then reads frames and passes them to a Listener. start()
 * launches runLoop on a daemon worker. runLoop calls connectAndBind, which picks a network and
 * endpoint through connectSocket, derives the connection cipher key from the server challenge and
 * sends the encrypted BIND; readLoop then decodes presence and message packets until the socket
 * fails. The socket, streams and cipherKey are shared with caller threads (the send methods) and
 * the heartbeat thread. All writes go through writeFrame and all resets of that shared state
 * through closeSocket, both under writerLock.
 */
package io.github.prireno.maihoku.features.mimessage.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentity
import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig
import io.github.prireno.maihoku.features.mimessage.presence.XiaomiResolverClient
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * With autoReconnect false, the first connect, bind or read failure ends in FAILED; otherwise such
 * failures are retried with backoff until close(). A keepAliveIntervalMs of zero or less turns off
 * client pings, and clientAttributes is passed into the BIND payload.
 */
class XiaomiPushClient(
    context: Context,
    private val identity: MiMessageIdentity,
    private val listener: Listener = Listener.None,
    private val autoReconnect: Boolean = false,
    private val keepAliveIntervalMs: Long = DEFAULT_KEEPALIVE_INTERVAL_MS,
    private val clientAttributes: String = "cap:sms#mms#mx2audio#mxV2mms2#b2c_text_v10#b2c_media_v4",
) : Closeable {
    /**
     * Every callback has an empty default, so implementers override only what they need. Received
     * frames and most state changes arrive on the IO worker thread, onPingSent and ping errors on
     * the heartbeat thread, and onFrame after a send plus the CLOSED change from close() on the
     * caller's thread.
     */
    interface Listener {
        fun onStateChanged(state: XiaomiPushState, detail: String?) = Unit
        fun onBindAccepted(endpoint: String) = Unit
        fun onPingSent() = Unit
        fun onServerPing() = Unit
        fun onServerConfigReceived(payloadBytes: Int) = Unit
        /**
         * Receives a copy of CONN field 3, or null when the field is absent, so the listener may
         * keep or change the array.
         */
        fun onServerConfig(payload: ByteArray?) = Unit
        fun onKicked(type: String?, reason: String?) = Unit
        fun onFrame(command: String, channelId: Long, payloadBytes: Int) = Unit
        /**
         * During readLoop this follows onPresence or onMessage for the same frame; PINGs and
         * frames that end the session are not passed here.
         */
        fun onRawFrame(frame: SlimProtocol.Frame) = Unit
        fun onError(kind: String, detail: String?) = Unit
        fun onPresence(packet: SlimProtocol.PresencePacket) = Unit
        fun onMessage(packet: MiMessagePacketCodec.MessagePacket) = Unit

        object None : Listener
    }

    /**
     * Keeps the Network the socket was opened on, so reconnectIfNetworkChanged can compare it with
     * the current one.
     */
    private data class ConnectedSocket(
        val socket: Socket,
        val endpoint: String,
        val networkTag: String,
        val network: Network?,
    )

    /**
     * A separate type so runLoop treats a refused BIND as final: it moves to FAILED and stops even
     * when autoReconnect is on, while other failures may be retried.
     */
    private class BindRejectedException(
        val errorType: String?,
        val errorReasonClass: String,
    ) : IOException(
        "Xiaomi Push rejected ChID=3 BIND: " +
            "type=${errorType ?: "absent"}, reason=$errorReasonClass",
    )

    private val appContext = context.applicationContext
    private val stateRef = AtomicReference(XiaomiPushState.DISCONNECTED)
    private val closed = AtomicBoolean(false)
    /**
     * Guards both the output stream and the reset in closeSocket, so a frame is either fully
     * written before the socket is cleared or the write sees a null output and throws IOException.
     */
    private val writerLock = Any()
    /**
     * A single thread, so pings never overlap. It is shut down only by close(), after which
     * scheduleHeartbeat does nothing.
     */
    private val heartbeatExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "MaiHoku-XiaomiPush-Heartbeat").apply {
            isDaemon = true
        }
    }

    /**
     * Set by the IO worker in connectAndBind, read by caller and heartbeat threads, and reset
     * together by closeSocket; volatile makes new values visible to those threads.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var endpoint: String? = null
    @Volatile private var socketNetwork: Network? = null
    @Volatile private var input: DataInputStream? = null
    @Volatile private var output: DataOutputStream? = null
    /**
     * Derived in connectAndBind from the CONN challenge. It is null before that and after
     * closeSocket, which is why the send methods raise an error when it is missing.
     */
    @Volatile private var cipherKey: ByteArray? = null
    @Volatile private var heartbeatTask: ScheduledFuture<*>? = null
    private var worker: Thread? = null

    val state: XiaomiPushState
        get() = stateRef.get()

    /**
     * A client never moves back to DISCONNECTED, so an instance starts at most once.
     * validate() runs here so a bad identity throws on the caller's thread.
     */
    fun start(): Boolean = synchronized(this) {
        if (closed.get() || stateRef.get() != XiaomiPushState.DISCONNECTED) return false
        identity.validate()
        // Daemon, so it does not keep the process alive; close() interrupts it to cut short a
        // backoff sleep.
        worker = Thread(::runLoop, "MaiHoku-XiaomiPush-IO").apply {
            isDaemon = true
            start()
        }
        true
    }

    /**
     * Fails with IllegalStateException unless the channel is BOUND, before anything is written.
     * The returned id is the one encoded in the stanza, and only its length is logged.
     */
    fun sendSms(recipientMidOrJid: String, text: String): String {
        val packetId = MiMessagePacketCodec.nextSmsPacketId()
        sendXmppStanza(
            packetId = packetId,
            stanza = MiMessagePacketCodec.buildSmsStanza(identity, recipientMidOrJid, text, packetId),
        )
        MaiHokuLog.i(TAG, "Mi Message SMS stanza sent chid=3 packet_id_length=${packetId.length}")
        return packetId
    }

    /**
     * Echoes the original sender JID and packet id inside a new stanza whose own id comes from
     * SlimProtocol.nextPacketId, not from the SMS id sequence.
     */
    fun sendReceivedAck(originalSenderJid: String, originalPacketId: String): String {
        val ackPacketId = SlimProtocol.nextPacketId()
        sendXmppStanza(
            packetId = ackPacketId,
            stanza = MiMessagePacketCodec.buildReceivedAckStanza(identity, originalSenderJid, originalPacketId, ackPacketId),
        )
        MaiHokuLog.i(TAG, "Mi Message received ACK frame written chid=3 ack_packet_id_length=${ackPacketId.length}")
        return ackPacketId
    }

    /**
     * Unlike the stanza sends, the probe frame is built whole by SlimProtocol and is not reported
     * through listener.onFrame.
     */
    fun sendPresenceProbe(targetJid: String): String {
        check(stateRef.get() == XiaomiPushState.BOUND) { "ChID=3 is not bound" }
        val key = cipherKey?.copyOf() ?: error("Slim connection cipher is unavailable")
        val (packetId, frame) = SlimProtocol.encodePresenceProbeFrame(identity, targetJid, key)
        writeFrame(frame)
        MaiHokuLog.i(TAG, "Presence probe sent chid=3 packet_id_length=${packetId.length} frame_bytes=${frame.size}")
        return packetId
    }

    /**
     * Does not reconnect directly. Closing the socket makes the blocked read in readLoop fail, and
     * runLoop then reconnects, picking the active network again, only when autoReconnect is on;
     * otherwise the client goes to FAILED. Nothing happens with no live socket or when the socket
     * was opened with a null Network.
     */
    fun reconnectIfNetworkChanged(currentNetwork: Network?) {
        if (closed.get()) return
        val activeSocket = socket ?: return
        val activeNetwork = socketNetwork ?: return
        if (!activeSocket.isClosed && activeNetwork != currentNetwork) {
            MaiHokuLog.w(TAG, "Active Android Network changed; reconnecting Xiaomi Push")
            closeSocket()
        }
    }

    private fun sendXmppStanza(packetId: String, stanza: String) {
        check(stateRef.get() == XiaomiPushState.BOUND) { "ChID=3 is not bound" }
        // The key is copied, so the encoder works on its own array and a concurrent closeSocket
        // setting cipherKey to null cannot affect this frame.
        val key = cipherKey?.copyOf() ?: error("Slim connection cipher is unavailable")
        writeFrame(
            SlimProtocol.encodeSecmsgFrame(
                identity = identity,
                packetId = packetId,
                xml = stanza,
                connectionCipherKey = key,
            ),
        )
        // Reports the UTF-8 size of the stanza text, not the size of the encrypted frame.
        listener.onFrame("SECMSG", 3L, stanza.toByteArray(Charsets.UTF_8).size)
    }

    override fun close() {
        // compareAndSet turns repeated or concurrent calls into no-ops after the first. Setting
        // closed first matters: runLoop's catch block checks it and breaks quietly instead of
        // reporting the socket error that closeSocket is about to cause.
        if (!closed.compareAndSet(false, true)) return
        heartbeatTask?.cancel(true)
        heartbeatExecutor.shutdownNow()
        // Closing the socket unblocks a read in progress on the worker; the interrupt below wakes
        // it from a backoff sleep.
        closeSocket()
        worker?.interrupt()
        transition(XiaomiPushState.CLOSED, "client closed")
    }

    /**
     * Consecutive failures sleep 2 s, 4 s, 8 s, 15 s, 30 s, then 60 s per attempt; an accepted
     * BIND resets the delay to 2 s.
     */
    private fun runLoop() {
        var delay = 2_000L
        while (!closed.get()) {
            try {
                connectAndBind()
                delay = 2_000L
                readLoop()
                if (!closed.get()) throw IOException("Slim socket closed by remote")
            } catch (error: BindRejectedException) {
                listener.onError("BIND_REJECTED", error.message)
                transition(XiaomiPushState.FAILED, error.message)
                break
            } catch (error: Throwable) {
                if (closed.get()) break
                // Any other failure, such as a KICK, a timeout or a lost socket, is reported with
                // its class name and a message trimmed by safeDetail.
                listener.onError(error.javaClass.simpleName, error.safeDetail())
                closeSocket()
                if (!autoReconnect) {
                    transition(XiaomiPushState.FAILED, error.javaClass.simpleName)
                    break
                }
                transition(XiaomiPushState.RECONNECTING, "retry in ${delay}ms")
                try {
                    Thread.sleep(delay)
                } catch (_: InterruptedException) {
                    // close() interrupts the thread
                }
                if (closed.get()) break
                delay = nextBackoff(delay)
            }
        }
        // A socket stored after close() or left by a rejected BIND is released here.
        closeSocket()
        if (closed.get()) transition(XiaomiPushState.CLOSED, "client closed")
    }

    /**
     * The streams are stored in the fields before the first write because writeFrame reads output.
     * The CONN frame goes out unencrypted. Its reply must be CONN with a non-empty challenge in
     * field 1, which, together with the device UUID, yields the key that encrypts the BIND and
     * decodes later frames.
     */
    private fun connectAndBind() {
        transition(XiaomiPushState.CONNECTING, null)
        val connected = connectSocket()
        socket = connected.socket
        endpoint = connected.endpoint
        socketNetwork = connected.network
        input = DataInputStream(connected.socket.inputStream)
        output = DataOutputStream(connected.socket.outputStream)
        // Limits the wait for the CONN reply to 15 s; the BIND wait below sets its own timeouts.
        connected.socket.soTimeout = CONNECT_READ_TIMEOUT_MS

        transition(XiaomiPushState.AUTHENTICATING, connected.endpoint)
        writeFrame(
            SlimProtocol.encodeFrame(
                blobType = 2,
                metadata = SlimProtocol.encodeConnMetadata(),
                payload = SlimProtocol.encodeConnPayload(
                    appContext,
                    connected.networkTag,
                    connected.endpoint,
                ),
            ),
        )

        val connResponse = SlimProtocol.readFrame(requireNotNull(input))
        if (connResponse.command() != "CONN") {
            error("Unexpected first Slim response command=${connResponse.command() ?: "unknown"}")
        }
        val challenge = SlimProtocol.readStringField(connResponse.payload, 1)
            ?.takeIf { it.isNotEmpty() }
            ?: error("CONN response did not include a challenge")
        val serverConfig = SlimProtocol.readBytesField(connResponse.payload, 3)
        // Reports the size (0 when field 3 is absent) and a clone, so the listener cannot alter
        // the bytes read here.
        listener.onServerConfigReceived(serverConfig?.size ?: 0)
        listener.onServerConfig(serverConfig?.clone())
        val nextKey = SlimProtocol.deriveBlobCipherKey(
            challenge = challenge,
            deviceId = SlimProtocol.deviceUuid(appContext),
        )
        cipherKey = nextKey

        transition(XiaomiPushState.BINDING, connected.endpoint)
        val bindId = SlimProtocol.nextBindId()
        val bindMetadata = SlimProtocol.encodeBindMetadata(identity, bindId)
        val bindPayload = SlimProtocol.encodeBindPayload(identity, challenge, bindId, clientAttributes)
        val bindFrame = SlimProtocol.encodeFrame(
            blobType = 2,
            metadata = bindMetadata,
            payload = bindPayload,
            encryptionKey = nextKey,
        )
        MaiHokuLog.i(
            TAG,
            "Sending ChID=3 BIND endpoint=${connected.endpoint} " +
                "metadata_bytes=${bindMetadata.size} " +
                "payload_bytes=${bindPayload.size}",
        )
        writeFrame(bindFrame)

        // Other frames may arrive before the BIND reply, so frames are read until a BIND or KICK
        // on channel 3 arrives or 15 s pass; time spent on PINGs counts toward that limit.
        val deadline = System.nanoTime() + BIND_RESPONSE_TIMEOUT_MS * 1_000_000L
        while (System.nanoTime() < deadline) {
            // Each read's timeout is what is left of the deadline, for example 11,000 ms after 4 s
            // of earlier frames. The 1 ms floor matters because a timeout of 0 would make the read
            // wait without limit.
            val remainingMs = ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)
            connected.socket.soTimeout = remainingMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val response = SlimProtocol.readFrame(requireNotNull(input), nextKey)
            val command = response.command()
            val channel = response.channelId()
            if (command == "PING") {
                listener.onServerPing()
                continue
            }
            // A KICK here ends with a plain IOException, so unlike a rejected BIND it may be
            // retried under autoReconnect.
            if (command == "KICK" && channel == 3L) {
                val type = SlimProtocol.readStringField(response.payload, 1)
                val reason = SlimProtocol.readStringField(response.payload, 2)
                listener.onKicked(type, reason)
                throw IOException(
                    "Server KICK during BIND: type=${type ?: "absent"}, " +
                        "reason=${SlimProtocol.classifyBindError(reason)}",
                )
            }
            if (command == "BIND" && channel == 3L) {
                // Success requires varint field 1 to equal 1; an absent field counts as a
                // rejection.
                val ok = SlimProtocol.readVarintField(response.payload, 1) == 1L
                val type = SlimProtocol.readStringField(response.payload, 2)
                val reason = SlimProtocol.readStringField(response.payload, 3)
                if (!ok) throw BindRejectedException(type, SlimProtocol.classifyBindError(reason))
                // After BIND the read timeout is removed, so readLoop waits without limit. A dead
                // connection can then show up through a failed heartbeat write, which closes the
                // socket.
                connected.socket.soTimeout = 0
                transition(XiaomiPushState.BOUND, connected.endpoint)
                listener.onBindAccepted(connected.endpoint)
                // Pings are scheduled only after BOUND is set, because the task skips its run in
                // any other state.
                scheduleHeartbeat()
                MaiHokuLog.i(TAG, "Xiaomi Push accepted ChID=3 BIND endpoint=${connected.endpoint}")
                return
            }
            listener.onRawFrame(response)
            listener.onFrame(command ?: "unknown", channel ?: -1L, response.payload.size)
        }
        throw IOException("Timed out waiting for ChID=3 BIND response")
    }

    /**
     * The key is read once per connection; a reconnect runs a new readLoop with the new key. The
     * loop ends when closed is set, or when a read, KICK or CLOSE throws and runLoop handles the
     * failure.
     */
    private fun readLoop() {
        val reader = requireNotNull(input)
        val key = requireNotNull(cipherKey)
        while (!closed.get()) {
            val frame = SlimProtocol.readFrame(reader, key)
            val command = frame.command() ?: "unknown"
            val channel = frame.channelId() ?: -1L
            if (command == "PING") {
                listener.onServerPing()
                continue
            }
            if (command == "KICK" && channel == 3L) {
                val type = SlimProtocol.readStringField(frame.payload, 1)
                val reason = SlimProtocol.readStringField(frame.payload, 2)
                listener.onKicked(type, reason)
                throw IOException(
                    "Server KICK: type=${type ?: "absent"}, " +
                        "reason=${SlimProtocol.classifyBindError(reason)}",
                )
            }
            if (command == "CLOSE" && channel == 0L) {
                throw IOException("Server closed the Slim connection")
            }
            // Presence decoding is tried first and message decoding only when it yields null, so
            // one frame triggers at most one of onPresence or onMessage; onRawFrame and onFrame
            // follow in every case.
            val presence = SlimProtocol.decodePresencePacket(frame, identity)
            if (presence != null) {
                listener.onPresence(presence)
            } else {
                SlimProtocol.decodeMessagePacket(frame, identity)?.let(listener::onMessage)
            }
            listener.onRawFrame(frame)
            listener.onFrame(command, channel, frame.payload.size)
        }
    }

    /**
     * Any earlier task is cancelled first so reconnects never leave two ping schedules running.
     * The first ping goes out one interval after BIND, then one per interval at a fixed rate.
     */
    private fun scheduleHeartbeat() {
        if (keepAliveIntervalMs <= 0L || heartbeatExecutor.isShutdown) return
        heartbeatTask?.cancel(true)
        heartbeatTask = heartbeatExecutor.scheduleAtFixedRate(
            {
                if (closed.get() || stateRef.get() != XiaomiPushState.BOUND) return@scheduleAtFixedRate
                // A failed write reports PING_SEND_FAILED and closes the socket, which cancels
                // this task and makes the worker's blocked read fail so runLoop can reconnect or
                // stop.
                runCatching {
                    writeFrame(SlimProtocol.encodeEmptyPingFrame())
                    listener.onPingSent()
                }.onFailure { error ->
                    listener.onError("PING_SEND_FAILED", error.javaClass.simpleName)
                    closeSocket()
                }
            },
            keepAliveIntervalMs,
            keepAliveIntervalMs,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * The socket comes from the active network's socket factory, or from the first network with
     * the INTERNET capability, or is a default Socket when neither exists. Candidates are tried in
     * order with an 8 s connect timeout each; the first that connects wins, and each failed socket
     * is closed before the next try.
     */
    private fun connectSocket(): ConnectedSocket {
        val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivityManager.activeNetwork
            ?: connectivityManager.allNetworks.firstOrNull { candidate ->
                connectivityManager.getNetworkCapabilities(candidate)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            }
        val networkTag = networkTag(connectivityManager, network)
        val port = "443".toInt()
        val resolvedEndpoints = XiaomiResolverClient.resolve(
            appContext,
            network,
            "cn.app.chat.xiaomi.net",
            networkTag,
        )
        // A DNS failure yields an empty list instead of aborting, so the other sources can still
        // supply endpoints. With a configured endpoint the host name is not resolved at all.
        val systemAddresses = if (MiMessageConfig.pushEndpoint != null) emptyList() else runCatching {
            if (network != null) network.getAllByName("cn.app.chat.xiaomi.net").toList()
            else InetAddress.getAllByName("cn.app.chat.xiaomi.net").toList()
        }.getOrDefault(emptyList())
        // Built-in addresses always tried after the resolved ones
        val bootstrapAddresses = "111.13.141.211:443;39.156.81.172:443;111.202.1.250:443;123.125.102.213:443"
            .split(';')
            .mapNotNull { value ->
                value.substringBefore(':')
                    .takeIf(String::isNotBlank)
                    ?.let { host -> runCatching { InetAddress.getByName(host) }.getOrNull() }
            }
        // The order is resolver results, then system DNS, then the built-in IPs. distinctBy keeps
        // the first entry for each address:port. Built-in entries always use port 443, and their
        // own port text is ignored.
        // A configured endpoint (MiMessageConfig.pushEndpoint) is the only one tried.
        val endpoints = if (MiMessageConfig.pushEndpoint != null) resolvedEndpoints else buildList {
            addAll(resolvedEndpoints)
            systemAddresses.forEach { add(XiaomiResolverClient.Endpoint(it, port)) }
            bootstrapAddresses.forEach { add(XiaomiResolverClient.Endpoint(it, port)) }
        }.distinctBy { "${it.address.hostAddress}:${it.port}" }
        // With a configured endpoint and an empty resolver result, this fails at once because no
        // other source is added.
        check(endpoints.isNotEmpty()) { "No Push host addresses resolved" }
        var lastError: Throwable? = null

        endpoints.forEach { target ->
            if (closed.get()) throw IOException("Client closed before connect")
            val candidate = network?.socketFactory?.createSocket() ?: Socket()
            runCatching {
                candidate.tcpNoDelay = true
                candidate.keepAlive = true
                candidate.connect(InetSocketAddress(target.address, target.port), CONNECT_TIMEOUT_MS)
                // Logs the address the socket reports as connected, or the target address when it
                // reports none.
                val actualEndpoint = (candidate.inetAddress.hostAddress ?: target.address.hostAddress)
                MaiHokuLog.i(
                    TAG,
                    "Slim TCP connected host=cn.app.chat.xiaomi.net " +
                        "endpoint=$actualEndpoint:${target.port} candidates=${endpoints.size}",
                )
                return ConnectedSocket(candidate, actualEndpoint, networkTag, network)
            }.onFailure { error ->
                lastError = error
                runCatching { candidate.close() }
            }
        }
        // Only the class of the last failure is kept; earlier failures are dropped.
        throw IOException("No Push endpoint accepted TCP (${lastError?.javaClass?.simpleName ?: "unknown"})")
    }

    private fun writeFrame(frame: ByteArray) {
        synchronized(writerLock) {
            val writer = output ?: throw IOException("Slim writer is not available")
            writer.write(frame)
            writer.flush()
        }
    }

    /**
     * Repeat calls find the fields already null and change nothing more. The client state is left
     * alone; runLoop or the caller decides what comes next.
     */
    private fun closeSocket() {
        synchronized(writerLock) {
            heartbeatTask?.cancel(true)
            heartbeatTask = null
            runCatching { socket?.close() }
            socket = null
            input = null
            output = null
            cipherKey = null
            endpoint = null
            socketNetwork = null
        }
    }

    /**
     * getAndSet makes the change atomic, and the listener hears only real changes, so close() and
     * the end of runLoop both setting CLOSED produce a single onStateChanged call.
     */
    private fun transition(next: XiaomiPushState, detail: String?) {
        val previous = stateRef.getAndSet(next)
        if (previous != next) listener.onStateChanged(next, detail)
    }

    /**
     * Messages are cut to 120 characters, or replaced by the class name when absent; a
     * BindRejectedException message is kept whole.
     */
    private fun Throwable.safeDetail(): String = when (this) {
        is BindRejectedException -> message ?: ""
        else -> message?.take(120) ?: javaClass.simpleName
    }

    /**
     * Example: a cellular network whose NetworkInfo reports type "MOBILE" and subtype "LTE"
     * becomes "mobile-lte", and blank names give "mobile". Wi-Fi wins when both transports are
     * present, and a null network gives "unknown". The cellular text comes from the active network
     * info, not from the network passed in.
     */
    private fun networkTag(connectivityManager: ConnectivityManager, network: Network?): String {
        val capabilities = network?.let(connectivityManager::getNetworkCapabilities)
        return when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> {
                @Suppress("DEPRECATION")
                val info = connectivityManager.activeNetworkInfo
                listOf(info?.typeName.orEmpty(), info?.subtypeName.orEmpty())
                    .filter { it.isNotBlank() }
                    .joinToString("-")
                    .lowercase(Locale.ROOT)
                    .ifBlank { "mobile" }
            }
            else -> "unknown"
        }
    }

    /**
     * Returns the next step above current, e.g. 2,000 → 4,000 and 15,000 → 30,000; anything at or
     * above 30,000 gives the 60,000 cap.
     */
    private fun nextBackoff(current: Long): Long = when {
        current < 4_000L -> 4_000L
        current < 8_000L -> 8_000L
        current < 15_000L -> 15_000L
        current < 30_000L -> 30_000L
        else -> 60_000L
    }

    companion object {
        private const val TAG = "XiaomiPush"
        /**
         * 5 × 60,000 + 30,000 = 330,000 ms, so by default a ping goes out every 5.5 minutes.
         */
        const val DEFAULT_KEEPALIVE_INTERVAL_MS = 5 * 60_000 + 30_000L
        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val CONNECT_READ_TIMEOUT_MS = 15_000
        /**
         * Limits the whole wait for the BIND reply, across however many frames arrive before it.
         */
        private const val BIND_RESPONSE_TIMEOUT_MS = 15_000L
    }
}
