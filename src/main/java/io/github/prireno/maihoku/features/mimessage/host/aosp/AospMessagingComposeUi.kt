/*
 * Attaches a mode selector to an AOSP-style conversation screen through reflection, so that a
 * message can go either as SMS or through a network path, depending on per-recipient Presence.
 * bindAospConversation reads the recipients and the compose editor, records an EditorBinding for
 * that editor, inserts the toggle, applies the current mode, requests Presence and starts a
 * repeating re-request loop. onPresenceChanged stores each answer by normalized number and
 * reapplies the mode on every bound editor that includes that number. isMiMessageSelected and
 * captureAospSend later read the same binding at send time. The three maps are shared state
 * guarded by lock.
 */
package io.github.prireno.maihoku.features.mimessage.host.aosp

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostBridge
import io.github.prireno.maihoku.features.mimessage.presence.MiMessagePresencePolicy
import io.github.prireno.maihoku.features.mimessage.ui.MessagingResources
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap

object AospMessagingComposeUi {
  /**
   * Guards editorBindings, contacts and refreshCallbacks, and each method whose name ends in
   * Locked expects its caller to already hold it.
   */
  internal val lock = Any()

  private const val TAG = "MessagingPresenceUI"

  /**
   * Upper bound on cached Presence entries; trimContactStatesLocked evicts from the front of
   * contacts once this is exceeded.
   */
  private const val MAX_CONTACT_STATES = 512

  /**
   * The first refresh fires one interval after binding, because bindAospConversation has already
   * sent an immediate request.
   */
  private const val PRESENCE_REFRESH_INTERVAL_MS = 30_000L

  internal val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Weak keys let a binding vanish once its editor is garbage collected.
   */
  private val editorBindings = WeakHashMap<EditText, EditorBinding>()

  /**
   * Insertion-ordered map of normalized number to Presence. Overwriting an existing key keeps its
   * original position, so the first entry is the earliest inserted, not the least recently
   * updated.
   */
  private val contacts = LinkedHashMap<String, ContactState>()

  /**
   * Holds one pending refresh Runnable per editor so that rebinding or pausing can cancel it.
   */
  internal val refreshCallbacks = WeakHashMap<EditText, Runnable>()

  fun bindAospConversation(fragment: Any, conversationData: Any, modulePackageName: String) {
    val activity = invokeNoArg(fragment, "getActivity") as? Context ?: return
    val recipients = extractAospRecipients(conversationData)
    val editor = findAospComposeEditor(fragment)

    if (editor == null) {
      MaiHokuLog.w(TAG, "AOSP compose editor was not available when participant data loaded")
      return
    }

    val targetKeys = recipients
      .mapNotNull(MiMessagePresencePolicy::normalizePhoneNumber)
      .toSet()
    synchronized(lock) {
      // The first binding's hint is kept, because the editor may already show the network hint and
      // would otherwise record that as the original.
      val originalHint = editorBindings[editor]?.originalHint ?: editor.hint
      val binding = editorBindings[editor] ?: EditorBinding(originalHint, targetKeys)
      binding.phoneKeys = targetKeys
      binding.phoneNumbers = recipients
      editorBindings[editor] = binding
      ensureModeToggleLocked(editor, binding)
      applyEditorModeLocked(editor, binding)
    }

    // Requests are sent outside the lock, and their answers come back through onPresenceChanged.
    recipients.forEach { number ->
      MessagingHostBridge.requestPresence(activity, modulePackageName, number)
    }
    scheduleAospRefresh(editor, activity, modulePackageName, recipients)
    MaiHokuLog.i(TAG, "AOSP conversation Presence requested recipients=${targetKeys.size} compose_editor=true")
  }

  /**
   * Reads the fragment's mBinding field and its data, and returns silently if any step is missing
   * or throws.
   */
  fun bindAospCurrentConversation(fragment: Any, modulePackageName: String) {
    val bindingField = findField(fragment.javaClass, "mBinding") ?: return
    val receiver = runCatching { bindingField.get(fragment) }.getOrNull() ?: return
    val data = invokeNoArg(receiver, "getData") ?: return
    bindAospConversation(fragment, data, modulePackageName)
  }

  /**
   * A selectedMode of null, meaning automatic, counts as selected, so only an explicit SMS choice
   * or missing Presence support returns false.
   */
  fun isMiMessageSelected(composeView: Any?): Boolean {
    if (composeView == null) return false
    val editorField = findField(composeView.javaClass, "mComposeEditText") ?: return false
    val editor = runCatching { editorField.get(composeView) as? EditText }.getOrNull() ?: return false
    return synchronized(lock) {
      val binding = editorBindings[editor] ?: return false
      binding.canUseMiMessage && binding.selectedMode != ComposeMode.SMS
    }
  }

  fun captureAospSend(composeView: Any?): AospComposeSendRequest? {
    val sourceView = composeView as? View ?: return null
    val editorField = findField(sourceView.javaClass, "mComposeEditText") ?: return null
    val editor = runCatching { editorField.get(sourceView) as? EditText }.getOrNull() ?: return null
    // Only a single-recipient conversation with a non-blank body is sent through the network path.
    val state = synchronized(lock) {
      // These returns leave the inline synchronized block non-locally, and the lock is still
      // released.
      val binding = editorBindings[editor] ?: return null
      if (!binding.canUseMiMessage || binding.selectedMode == ComposeMode.SMS) return null
      // Both the deduplicated raw numbers and the normalized keys must hold exactly one entry, so
      // any group conversation yields null.
      if (binding.phoneNumbers.size != 1 || binding.phoneKeys.size != 1) return null
      val body = editor.text?.toString()?.takeIf { it.isNotBlank() } ?: return null
      binding.phoneNumbers.single() to body
    }

    // The host's conversation self subscription is used when it is zero or greater. For example,
    // -1 or a missing host falls back to the default SMS subscription.
    val hostField = findField(sourceView.javaClass, "mHost")
    val host = runCatching { hostField?.get(sourceView) }.getOrNull()
    val selfSubId = host?.let { invokeNoArg(it, "getConversationSelfSubId") as? Int }
      ?.takeIf { it >= 0 }
      ?: SubscriptionManager.getDefaultSmsSubscriptionId()
    return AospComposeSendRequest(
      sourceView.context,
      editor,
      state.first,
      state.second,
      selfSubId,
    )
  }

  fun notifyMiMessageSendNotReady(composeView: Any?) {
    notifyMiMessageSendError(composeView, R.string.mx_send_adapter_unavailable)
  }

  fun notifyMiMessageSendError(composeView: Any?, message: Int) {
    val sourceView = composeView as? View ?: return
    val activity = sourceView.context ?: return
    // The message is a string resource id, resolved through MessagingResources and shown as a long
    // toast.
    Toast.makeText(activity, MessagingResources.text(activity, message), Toast.LENGTH_LONG).show()
  }

  /**
   * Only cancels the refresh loop; the binding and toggle stay in place, and the loop restarts
   * only when bindAospConversation runs again.
   */
  fun pauseAospConversation(fragment: Any) {
    val editor = findAospComposeEditor(fragment) ?: return
    synchronized(lock) {
      refreshCallbacks.remove(editor)?.let(mainHandler::removeCallbacks)
    }
  }

  fun onPresenceChanged(phoneNumber: String, status: String, capabilities: Long, expiresAt: Long) {
    val key = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: return
    // Posted to the main handler so that map updates and view changes run on the main looper;
    // failures are logged, not thrown.
    mainHandler.post {
      runCatching {
        synchronized(lock) {
          // An UNKNOWN status or an expiry at or before now removes the contact, and any other
          // status replaces its stored state.
          if (status == "UNKNOWN" || expiresAt <= System.currentTimeMillis()) {
            contacts.remove(key)
          } else {
            contacts[key] = ContactState(status, capabilities, expiresAt)
          }
          trimContactStatesLocked()
          // Iterates a copied list of the weak map's entries and reapplies only editors whose keys
          // contain this number.
          editorBindings.toList().forEach { (editor, binding) ->
            if (key in binding.phoneKeys) {
              applyEditorModeLocked(editor, binding)
            }
          }
        }
      }.onFailure { MaiHokuLog.e(TAG, "Could not refresh AOSP compose mode after Presence update", it) }
    }
  }

  /**
   * Takes each participant other than self, keeps send destinations that normalize, and among
   * destinations with the same normalized key keeps the first one.
   */
  private fun extractAospRecipients(conversationData: Any): List<String> {
    val participants = invokeNoArg(conversationData, "getParticipants") ?: return emptyList()
    val list = invokeNoArg(participants, "getParticipantListExcludingSelf") as? Iterable<*> ?: return emptyList()
    return list.asSequence()
      .mapNotNull { participant ->
        invokeNoArg(participant ?: return@mapNotNull null, "getSendDestination") as? String
      }
      .filter { MiMessagePresencePolicy.normalizePhoneNumber(it) != null }
      .distinctBy(MiMessagePresencePolicy::normalizePhoneNumber)
      .toList()
  }

  /**
   * Follows the fragment's mComposeMessageView field to its getComposeEditText method, and yields
   * null on any missing piece or exception.
   */
  private fun findAospComposeEditor(fragment: Any): EditText? {
    val composeViewField = findField(fragment.javaClass, "mComposeMessageView") ?: return null
    val composeView = runCatching { composeViewField.get(fragment) }.getOrNull() ?: return null
    val getEditText = findNoArgMethod(composeView.javaClass, "getComposeEditText") ?: return null
    return runCatching { getEditText.invoke(composeView) as? EditText }.getOrNull()
  }

  private fun applyEditorModeLocked(editor: EditText, binding: EditorBinding) {
    val now = System.currentTimeMillis()
    // Every key needs a stored state that supportsSms accepts at the current time; a key with no
    // stored state makes the result false, and an empty key set is also false.
    val canUseMiMessage = binding.phoneKeys.isNotEmpty() && binding.phoneKeys.all { number ->
      val state = contacts[number] ?: return@all false
      MiMessagePresencePolicy.supportsSms(state.status, state.capabilities, state.expiresAt, now)
    }
    binding.canUseMiMessage = canUseMiMessage
    // A manual network choice falls back to automatic when support is lost, while a manual SMS
    // choice is kept.
    if (!canUseMiMessage && binding.selectedMode == ComposeMode.MI_MESSAGE) {
      binding.selectedMode = null
    }
    val miMessageShown = canUseMiMessage && binding.selectedMode != ComposeMode.SMS
    // Logs only when the displayed mode actually flips.
    if (binding.miMessageShown != miMessageShown) {
      binding.miMessageShown = miMessageShown
      MaiHokuLog.i(TAG, "AOSP compose mode=${if (miMessageShown) "mi_message" else "sms"} recipients=${binding.phoneKeys.size}")
    }
    val hint = if (miMessageShown) {
      MessagingResources.text(editor.context, R.string.mx_compose_hint)
    } else {
      binding.originalHint
    }
    // The hint is written only when it differs.
    if (editor.hint != hint) {
      editor.hint = hint
    }
    binding.toggleView?.get()?.apply {
      text = MessagingResources.text(
        editor.context,
        if (miMessageShown) R.string.mx_compose_network_label else R.string.mx_compose_sms_label,
      )
      isEnabled = canUseMiMessage
      // The toggle stays visible but dimmed and disabled while the network path is not usable.
      alpha = if (canUseMiMessage) 1f else 0.65f
      contentDescription = MessagingResources.text(
        editor.context,
        if (miMessageShown) R.string.mx_compose_switch_sms else R.string.mx_compose_switch_network,
      )
    }
  }

  // Inserts the mode selector above the editor row in the compose column.
  private fun ensureModeToggleLocked(editor: EditText, binding: EditorBinding) {
    // A toggle that is still attached means nothing is inserted; a collected or detached one leads
    // to a new toggle being built.
    val existingToggle = binding.toggleView?.get()
    if (existingToggle != null && existingToggle.isAttachedToWindow) return
    val editorParent = editor.parent as? ViewGroup ?: return
    // The editor's grandparent must be a vertical LinearLayout, and any other layout leaves the
    // screen without a selector.
    val column = editorParent.parent as? LinearLayout ?: run {
      MaiHokuLog.w(TAG, "AOSP compose layout parent is not the expected vertical LinearLayout")
      return
    }
    if (column.orientation != LinearLayout.VERTICAL) {
      MaiHokuLog.w(TAG, "AOSP compose layout column orientation changed; mode selector not inserted")
      return
    }
    val density = editor.resources.displayMetrics.density
    val toggle = TextView(editor.context).apply {
      textSize = 12f
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
      // Padding is given in dp and converted with density. For example, at density 2.75, 12dp
      // becomes 33px and 5dp becomes 13px after truncation.
      setPadding((12f * density).toInt(), (5f * density).toInt(), (12f * density).toInt(), (5f * density).toInt())
      background = GradientDrawable().apply {
        setColor(0xFF586579.toInt())
        cornerRadius = 18f * density
      }
      isClickable = true
      isFocusable = true
      minHeight = (28f * density).toInt()
      setOnClickListener {
        synchronized(lock) {
          // The binding is looked up again on each click, so the listener uses the current binding
          // instead of the one captured at creation.
          val currentBinding = editorBindings[editor] ?: return@synchronized
          if (!currentBinding.canUseMiMessage) return@synchronized
          // SMS switches to MI_MESSAGE, and both automatic and MI_MESSAGE switch to SMS, so the
          // first click from automatic forces SMS.
          currentBinding.selectedMode = when (currentBinding.selectedMode) {
            ComposeMode.SMS -> ComposeMode.MI_MESSAGE
            else -> ComposeMode.SMS
          }
          applyEditorModeLocked(editor, currentBinding)
          MaiHokuLog.i(TAG, "AOSP compose mode manually selected=${currentBinding.selectedMode ?: "AUTO"}")
        }
      }
    }
    val toggleParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply {
      gravity = Gravity.END
      bottomMargin = (4f * density).toInt()
    }
    // Index 0 places the selector above the existing rows of the column.
    column.addView(toggle, 0, toggleParams)
    // Kept as a weak reference so that the binding does not hold the view alive.
    binding.toggleView = WeakReference(toggle)
  }

  private fun scheduleAospRefresh(
    editor: EditText,
    context: Context,
    modulePackageName: String,
    recipients: List<String>,
  ) {
    // Weak references keep the pending runnable from holding the editor or activity alive between
    // runs.
    val editorReference = WeakReference(editor)
    val contextReference = WeakReference(context)
    // Re-requests Presence periodically while the editor stays attached.
    val refresh = object : Runnable {
      override fun run() {
        val currentEditor = editorReference.get()
        val currentContext = contextReference.get()
        // The loop ends, and removes its own map entry, once the editor is collected or detached
        // or the context is gone.
        if (currentEditor == null || currentContext == null || !currentEditor.isAttachedToWindow) {
          currentEditor?.let { synchronized(lock) { refreshCallbacks.remove(it) } }
          return
        }
        recipients.forEach { number ->
          MessagingHostBridge.requestPresence(currentContext, modulePackageName, number)
        }
        // Reposts itself, so the loop runs only until it meets the stop condition or is cancelled.
        mainHandler.postDelayed(this, PRESENCE_REFRESH_INTERVAL_MS)
      }
    }
    synchronized(lock) {
      // Any earlier loop for this editor is cancelled first, so rebinding never leaves two loops
      // requesting Presence.
      refreshCallbacks.remove(editor)?.let(mainHandler::removeCallbacks)
      refreshCallbacks[editor] = refresh
      mainHandler.postDelayed(refresh, PRESENCE_REFRESH_INTERVAL_MS)
    }
  }

  /**
   * Expired entries are dropped first, then the earliest inserted ones. For example, 514 live
   * entries lose their first two.
   */
  private fun trimContactStatesLocked() {
    val now = System.currentTimeMillis()
    val iterator = contacts.entries.iterator()
    while (iterator.hasNext()) {
      if (iterator.next().value.expiresAt <= now) iterator.remove()
    }
    while (contacts.size > MAX_CONTACT_STATES) {
      val oldest = contacts.entries.firstOrNull()?.key ?: return
      contacts.remove(oldest)
    }
  }

  /**
   * A missing method and a method that throws or returns null all give null, so callers cannot
   * tell these cases apart.
   */
  private fun invokeNoArg(instance: Any, methodName: String): Any? {
    val method = findNoArgMethod(instance.javaClass, methodName) ?: return null
    return runCatching { method.invoke(instance) }.getOrNull()
  }

  private fun findNoArgMethod(type: Class<*>, name: String): Method? {
    // Walks the class and then each superclass, checking declared methods including private ones,
    // and opens the first zero-parameter match for access.
    return generateSequence(type) { it.superclass }
      .flatMap { it.declaredMethods.asSequence() }
      .firstOrNull { it.name == name && it.parameterCount == 0 }
      ?.apply { isAccessible = true }
  }

  private fun findField(type: Class<*>, name: String): Field? {
    // The closest class declaring the name wins, so a subclass field hides a same-named superclass
    // field.
    return generateSequence(type) { it.superclass }
      .mapNotNull { candidate -> runCatching { candidate.getDeclaredField(name) }.getOrNull() }
      .firstOrNull()
      ?.apply { isAccessible = true }
  }

  /**
   * A selectedMode of null on a binding means automatic, where the network path is used whenever
   * Presence allows it.
   */
  private enum class ComposeMode {
    SMS,
    MI_MESSAGE,
  }

  /**
   * Raw Presence fields as received, checked against the current time on every mode decision.
   */
  private data class ContactState(val status: String, val capabilities: Long, val expiresAt: Long)

  /**
   * Per-editor state: the hint to restore, normalized keys and raw numbers, the last shown mode,
   * the user's manual choice, current Presence support and the weakly held toggle.
   */
  private data class EditorBinding(
    val originalHint: CharSequence?,
    var phoneKeys: Set<String>,
    var phoneNumbers: List<String> = emptyList(),
    var miMessageShown: Boolean = false,
    var selectedMode: ComposeMode? = null,
    var canUseMiMessage: Boolean = false,
    var toggleView: WeakReference<TextView>? = null,
  )
}
