/*
 * Delivers incoming network messages, presence changes and outgoing-send statuses to a messaging
 * host app as broadcasts addressed to that app's package. Each send picks the host as the default
 * SMS app, but only if isSupportedHost accepts it. It then reads that host's token from private
 * shared preferences and attaches it under KEY_TOKEN. If either step finds nothing, nothing is
 * sent and false is returned, so storeHostToken must have saved a token for the host before any
 * dispatch can succeed. isValidHostToken checks a received token against that same stored value,
 * and the constants name the actions and extras both sides use.
 */
package io.github.prireno.maihoku.features.mimessage.ipc

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony

import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.message.StoredIncomingMessage

import java.security.MessageDigest

object MiMessageInboxBridge {
  /**
   * Shared-preferences file holding one token per host package.
   */
  private const val PREFS = "maihoku_mi_inbox_bridge"
  private const val TAG = "MiMessageInbox"
  /**
   * Keys have the form "host_token:" plus the package, for example
   * "host_token:com.android.messaging".
   */
  private const val TOKEN_PREFIX = "host_token:"

  /**
   * Of these actions, only IMPORT_INCOMING, PRESENCE_CHANGED and OUTGOING_STATUS are broadcast
   * from this object.
   */
  const val ACTION_REGISTER_HOST =
      "io.github.prireno.maihoku.action.REGISTER_MESSAGING_INBOX_BRIDGE"
  const val ACTION_IMPORT_INCOMING =
      "io.github.prireno.maihoku.action.IMPORT_INCOMING_NETWORK_SMS"
  const val ACTION_MARK_IMPORTED =
      "io.github.prireno.maihoku.action.MARK_NETWORK_SMS_IMPORTED"
  const val ACTION_MARK_IMPORT_FAILED =
      "io.github.prireno.maihoku.action.MARK_NETWORK_SMS_IMPORT_FAILED"
  const val ACTION_PRESENCE_CHANGED =
      "io.github.prireno.maihoku.action.MI_MESSAGE_PRESENCE_CHANGED"
  const val ACTION_QUERY_PRESENCE =
      "io.github.prireno.maihoku.action.QUERY_MI_MESSAGE_PRESENCE"
  const val ACTION_QUEUE_OUTGOING =
      "io.github.prireno.maihoku.action.QUEUE_MI_MESSAGE_OUTGOING"
  const val ACTION_OUTGOING_STATUS =
      "io.github.prireno.maihoku.action.MI_MESSAGE_OUTGOING_STATUS"

  const val KEY_HOST_PACKAGE = "host_package"
  const val KEY_TOKEN = "bridge_token"
  const val KEY_MESSAGE_ID = "message_id"
  const val KEY_PACKET_ID = "packet_id"
  const val KEY_SENDER_MID = "sender_mid"
  const val KEY_SENDER_JID = "sender_jid"
  const val KEY_RECIPIENT_MID = "recipient_mid"
  const val KEY_ADDRESS = "address"
  const val KEY_BODY = "body"
  const val KEY_SENT_AT = "sent_at"
  const val KEY_RECEIVED_AT = "received_at"
  const val KEY_SUBSCRIPTION_ID = "subscription_id"
  const val KEY_TELEPHONY_URI = "telephony_uri"
  const val KEY_ERROR = "error"
  const val KEY_PRESENCE_PHONE = "presence_phone"
  const val KEY_PRESENCE_STATUS = "presence_status"
  const val KEY_PRESENCE_CAPABILITIES = "presence_capabilities"
  const val KEY_PRESENCE_EXPIRES_AT = "presence_expires_at"
  const val KEY_OUTGOING_REQUEST_ID = "outgoing_request_id"
  const val KEY_OUTGOING_STATUS = "outgoing_status"
  const val KEY_OUTGOING_ERROR = "outgoing_error"

  /**
   * Exact string match against two package names, so any other package returns false.
   */
  fun isSupportedHost(packageName: String): Boolean =
      packageName == "com.android.messaging" ||
          packageName == "com.google.android.apps.messaging"

  fun storeHostToken(
      context: Context,
      hostPackage: String,
      token: String
  ) {
    // commit writes synchronously and returns false if the write fails, and check then throws
    // IllegalStateException. Saving again for the same host replaces the earlier token.
    check(
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(TOKEN_PREFIX + hostPackage, token)
            .commit()
    ) {
      "Could not persist the Messaging inbox bridge token"
    }
  }

  fun hasHostToken(context: Context, hostPackage: String): Boolean =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(TOKEN_PREFIX + hostPackage)

  fun isValidHostToken(
      context: Context,
      hostPackage: String,
      token: String?
  ): Boolean {
    // Null, empty or whitespace-only tokens are rejected before the lookup, so a blank value can
    // never match.
    if (token.isNullOrBlank()) return false
    val expected =
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(TOKEN_PREFIX + hostPackage, null)
            ?: return false
    // Compares the UTF-8 bytes of both strings with MessageDigest.isEqual, which does not stop at
    // the first differing byte.
    return MessageDigest.isEqual(expected.toByteArray(), token.toByteArray())
  }

  // Prefer the current package when it holds the SMS role itself, otherwise ask Telephony.
  fun defaultSmsHostPackage(context: Context): String? =
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Returns this app's own package only if it holds ROLE_SMS and is also a supported host.
        // Otherwise this branch is null and the Telephony lookup decides.
        context.getSystemService(RoleManager::class.java)
            ?.takeIf { it.isRoleHeld(RoleManager.ROLE_SMS) }
            ?.let { context.packageName.takeIf(::isSupportedHost) }
      } else {
        // Before Q there is no RoleManager, so only the Telephony lookup is used, and any
        // exception it throws becomes null.
        null
      })
          ?: runCatching { Telephony.Sms.getDefaultSmsPackage(context) }.getOrNull()

  /**
   * The package is compared with whatever the default is, supported or not, and a null default
   * never matches.
   */
  fun isDefaultSmsHost(
      context: Context,
      packageName: String
  ): Boolean = defaultSmsHostPackage(context) == packageName

  /**
   * Returns true once the broadcast is sent, which does not show that the host imported the
   * message. It returns false, with a log line, when no host or token is available.
   */
  fun dispatch(
      context: Context,
      message: StoredIncomingMessage
  ): Boolean {
    val applicationContext = context.applicationContext
    // If the default is com.google.android.apps.messaging, that becomes the host; any other
    // default app logs a warning and returns false.
    val host = defaultSmsHostPackage(applicationContext)
        ?.takeIf(::isSupportedHost)
        ?: run {
          MaiHokuLog.w(TAG, "SMS provider import deferred: no supported default SMS app")
          return false
        }
    // A blank stored token counts the same as a missing one, meaning the host has not registered.
    val token =
        applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(TOKEN_PREFIX + host, null)
            ?.takeIf(String::isNotBlank)
            ?: run {
              MaiHokuLog.i(
                  TAG,
                  "SMS provider import deferred: default SMS app has not registered its inbox bridge"
              )
              return false
            }
    return dispatchToHost(applicationContext, host, token, message)
  }

  fun dispatchToHost(
      context: Context,
      hostPackage: String,
      token: String,
      message: StoredIncomingMessage
  ): Boolean {
    // Checks only the package and that the token is non-blank. It does not check the SMS role or
    // the stored token, so callers must pass the right token.
    if (!isSupportedHost(hostPackage) || token.isBlank()) return false
    val intent =
        Intent(ACTION_IMPORT_INCOMING)
            .setPackage(hostPackage)
            .putExtra(KEY_TOKEN, token)
            .putExtra(KEY_MESSAGE_ID, message.messageId)
            .putExtra(KEY_PACKET_ID, message.packetId)
            .putExtra(KEY_SENDER_MID, message.senderMid)
            .putExtra(KEY_SENDER_JID, message.senderJid)
            .putExtra(KEY_RECIPIENT_MID, message.recipientMid)
            .putExtra(KEY_ADDRESS, message.address)
            .putExtra(KEY_BODY, message.body)
            .putExtra(KEY_SENT_AT, message.sentAt)
            .putExtra(KEY_RECEIVED_AT, message.receivedAt)
            .putExtra(KEY_SUBSCRIPTION_ID, message.subscriptionId)
    // setPackage makes the broadcast explicit, so only the host package receives it.
    context.applicationContext.sendBroadcast(intent)
    // Logs only the length of the message id, not the id or the body.
    MaiHokuLog.i(
        TAG,
        "Incoming SMS import dispatched host=$hostPackage message_id_length=${message.messageId.length}"
    )
    return true
  }

  /**
   * Resolves the host and token the same way dispatch does, but returns false without logging when
   * either is missing.
   */
  fun dispatchPresenceChanged(
      context: Context,
      phoneNumber: String,
      status: String,
      capabilities: Long,
      expiresAt: Long
  ): Boolean {
    val applicationContext = context.applicationContext
    val host = defaultSmsHostPackage(applicationContext)?.takeIf(::isSupportedHost) ?: return false
    val token =
        applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(TOKEN_PREFIX + host, null)
            ?.takeIf(String::isNotBlank) ?: return false
    applicationContext.sendBroadcast(
        Intent(ACTION_PRESENCE_CHANGED)
            .setPackage(host)
            .putExtra(KEY_TOKEN, token)
            .putExtra(KEY_PRESENCE_PHONE, phoneNumber)
            .putExtra(KEY_PRESENCE_STATUS, status)
            .putExtra(KEY_PRESENCE_CAPABILITIES, capabilities)
            .putExtra(KEY_PRESENCE_EXPIRES_AT, expiresAt)
    )
    return true
  }

  /**
   * Requires hostPackage to be both supported and the current default SMS app, so a host that has
   * lost the default role gets no status. A null error is sent as a null extra.
   */
  fun dispatchOutgoingStatus(
      context: Context,
      hostPackage: String,
      requestId: String,
      status: String,
      error: String? = null
  ): Boolean {
    val applicationContext = context.applicationContext
    if (!isSupportedHost(hostPackage) || !isDefaultSmsHost(applicationContext, hostPackage)) {
      return false
    }
    val token =
        applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(TOKEN_PREFIX + hostPackage, null)
            ?.takeIf(String::isNotBlank)
            ?: return false
    applicationContext.sendBroadcast(
        Intent(ACTION_OUTGOING_STATUS)
            .setPackage(hostPackage)
            .putExtra(KEY_TOKEN, token)
            .putExtra(KEY_OUTGOING_REQUEST_ID, requestId)
            .putExtra(KEY_OUTGOING_STATUS, status)
            .putExtra(KEY_OUTGOING_ERROR, error)
    )
    return true
  }
}
