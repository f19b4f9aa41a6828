/*
 * Adds a tappable label beside the compose box that shows whether the open one-to-one conversation
 * will go out as a MiMessage or as SMS, and lets the user switch per number. bind resolves the
 * recipient number, asks MessagingHostBridge for its presence and registers a global layout
 * listener that reruns refreshComposer on every layout. refreshComposer and updateSelector overlay
 * a TextView on the editor's start edge and widen the editor's start padding to make room.
 * Presence replies come in through onPresenceChanged and are cached by normalized number.
 * shouldInterceptMiMessage combines that cache with the per-number mode. View state is held weakly
 * and cleared by unbind.
 */
package io.github.prireno.maihoku.features.mimessage.host.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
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
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

object GoogleMessagesPresenceUi {
    private const val TAG = "GoogleMsgPresence"

    private const val COMPOSE_EDITOR_ID = "compose_message_text"

    /**
     * requestPresenceIfStale sends a new request for a number only after this many milliseconds
     * have passed since the last one, because layouts, and so refreshes, happen far more often.
     */
    private const val PRESENCE_REFRESH_MS = 30_000L

    private const val CONVERSATION_ID_CLASS =
        "com.google.android.apps.messaging.shared.api.messaging.conversation.ConversationId"

    private const val BUGLE_CONVERSATION_KIND = "BUGLE"

    private const val BUGLE_DATABASE_NAME = "bugle_db"

    /**
     * Work posted here runs on the main looper, where the selector and editor views may be
     * touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Keyed by normalized number and never pruned here; whether an entry is still usable is judged
     * against expiresAt each time in canSendMiMessage.
     */
    private val presences = ConcurrentHashMap<String, Presence>()

    /**
     * Keyed by normalized number; a missing entry means AUTO. Only toggleCurrentMode writes it,
     * and unbind does not clear it, so choices last for the life of the process.
     */
    private val modes = ConcurrentHashMap<String, Mode>()

    /**
     * Written before the bridge call, so a request that could not be sent because no activity was
     * bound still counts as recent.
     */
    private val lastRequests = ConcurrentHashMap<String, RequestStamp>()

    /**
     * Cached per activity class by computeIfAbsent, including empty results, so the reflective
     * field scan runs at most once per class.
     */
    private val activeConversationAccessors = ConcurrentHashMap<Class<*>, List<ActiveConversationAccessor>>()

    private val CONVERSATIONS_URI: Uri = Uri.parse("content://mms-sms/conversations?simple=true")

    private val CANONICAL_ADDRESSES_URI: Uri = Uri.parse("content://mms-sms/canonical-addresses")

    /**
     * Splits a recipient_ids string on any run of non-digits, e.g. "12 34" gives "12" and "34".
     */
    private val RECIPIENT_ID_SEPARATOR = "[^0-9]+".toRegex()

    /**
     * Null means no single recipient is known, which hides the selector. It is volatile, so a read
     * on any thread sees the latest write.
     */
    @Volatile private var currentPhone: String? = null

    private var modulePackageName: String? = null

    private var activityRef: WeakReference<Activity>? = null

    private var rootRef: WeakReference<FrameLayout>? = null

    private var editorRef: WeakReference<EditText>? = null

    private var selectorRef: WeakReference<TextView>? = null

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var paddedEditorRef: WeakReference<EditText>? = null

    /**
     * Padding of paddedEditorRef before the selector widened it. The two are set together and
     * cleared together.
     */
    private var originalEditorPadding: EditorPadding? = null

    /**
     * Null forces the next updateSelector to set the color and content description again.
     */
    private var lastSelectorMiMode: Boolean? = null

    /**
     * One-entry memo for resolvePhoneFromConversationIntent. It also stores a null result, so an
     * unresolved id is not queried again until the id changes or bind clears the memo.
     */
    private var lastConversationLookupId: Long? = null

    private var lastConversationLookupPhone: String? = null

    fun bind(activity: Activity, modulePackage: String) {
        // A finishing or destroyed activity is ignored, so its views never get a listener.
        if (activity.isFinishing || activity.isDestroyed) return
        modulePackageName = modulePackage
        activityRef = WeakReference(activity)
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        if (root == null) {
            return
        }
        MaiHokuLog.i(TAG, "Binding Google Messages Presence UI activity=${activity.javaClass.name} root_found=true")
        // The listener is reinstalled only when the root changed or none exists. Removing it from
        // the previous root first keeps a single listener. It holds activity and root strongly
        // until unbind removes it.
        if (rootRef?.get() !== root || layoutListener == null) {
            rootRef?.get()?.let { previous ->
                layoutListener?.let { listener ->
                    previous.viewTreeObserver?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(listener)
                }
            }
            val listener = ViewTreeObserver.OnGlobalLayoutListener { refreshComposer(activity, root) }
            layoutListener = listener
            root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
        rootRef = WeakReference(root)
        val intent = activity.intent
        // The memo is cleared so the new intent is always looked up again.
        lastConversationLookupId = null
        lastConversationLookupPhone = null
        // The conversation id is tried first. Only if that gives no number is the data URI used,
        // and only for sms, smsto, mms and mmsto schemes, e.g. "smsto:+1 555 0100" passes "+1 555
        // 0100" to extractPhoneCandidate.
        currentPhone = resolvePhoneFromConversationIntent(activity, intent)
            ?: intent?.data?.takeIf { it.scheme in setOf("sms", "smsto", "mms", "mmsto") }
                ?.schemeSpecificPart?.let(::extractPhoneCandidate)
        currentPhone?.let { phone ->
            currentPhone = phone
            // Each bind sends a fresh request without the staleness check.
            requestPresence(phone)
        }
        // Runs immediately rather than waiting for the next layout pass.
        refreshComposer(activity, root)
    }

    private fun resolvePhoneFromConversationIntent(activity: Activity, intent: Intent?): String? {
        // The extra may hold a Number, a numeric String or a ConversationId object;
        // conversationDatabaseId handles each. Without an extra, the id is read from the activity
        // itself.
        val rawConversationId = intent?.extras?.get("mapi_conversation_id")
            ?: intent?.extras?.get("conversation_id")
        val conversationId = rawConversationId?.let { conversationRawId ->
            conversationDatabaseId(activity, conversationRawId)
        } ?: activeConversationDatabaseId(activity)
        if (conversationId == null || conversationId <= 0L) return null
        // A memo hit returns the cached result even when it is null.
        if (conversationId == lastConversationLookupId) return lastConversationLookupPhone

        // The Bugle database is tried first. The provider fallback reads the thread's
        // recipient_ids, which must hold exactly one distinct id: "5 5" gives "5", while "5 7" is
        // a group and gives null. That id is then mapped to its canonical address. Query failures
        // become null through runCatching.
        val phone = resolvePhoneFromBugleDatabase(activity, conversationId)
            ?: runCatching {
                activity.contentResolver.query(
                    CONVERSATIONS_URI,
                    arrayOf("recipient_ids"),
                    "_id=?",
                    arrayOf(conversationId.toString()),
                    null,
                )?.use { rows ->
                    if (rows.moveToFirst()) rows.getString(rows.getColumnIndexOrThrow("recipient_ids")) else null
                }
            }.getOrNull()
                ?.split(RECIPIENT_ID_SEPARATOR)
                ?.filter { it.isNotBlank() }
                ?.distinct()
                ?.takeIf { it.size == 1 }
                ?.let { recipientId ->
                    runCatching {
                        activity.contentResolver.query(
                            CANONICAL_ADDRESSES_URI,
                            arrayOf("address"),
                            "_id=?",
                            arrayOf(recipientId.single()),
                            null,
                        )?.use { rows ->
                            if (rows.moveToFirst()) rows.getString(rows.getColumnIndexOrThrow("address")) else null
                        }
                    }.getOrNull()
                }
                ?.let(::extractPhoneCandidate)
        // The result is memoized even when no number was found.
        lastConversationLookupId = conversationId
        lastConversationLookupPhone = phone
        MaiHokuLog.i(TAG, "Google active conversation lookup complete idPresent=true recipientResolved=${phone != null}")
        return phone
    }

    // Reads the open conversation's id through fields of the activity that expose a ConversationId.
    private fun activeConversationDatabaseId(activity: Activity): Long? {
        val accessors = activeConversationAccessors.computeIfAbsent(activity.javaClass, ::resolveActiveConversationAccessors)
        // Without the String accessor no id text can be read, so no field is tried.
        val idStringMethod = conversationIdStringMethod(activity.classLoader) ?: return null
        for (accessor in accessors) {
            // Each failing step skips to the next accessor. The first id whose text parses to a
            // positive Long wins, and non-numeric id text is skipped.
            val getterResult = runCatching { accessor.peer.get(activity) }
            val peer = getterResult.getOrNull() ?: continue
            val idResult = runCatching { accessor.currentId.invoke(peer) }
            val conversationId = idResult.getOrNull() ?: continue
            val conversationIdText = runCatching {
                idStringMethod.invoke(conversationId) as? String
            }.getOrNull() ?: continue
            conversationIdText.toLongOrNull()
                ?.takeIf { it > 0L }
                ?.let { return it }
        }
        return null
    }

    private fun conversationDatabaseId(activity: Activity, rawConversationId: Any): Long? {
        (rawConversationId as? Number)?.toLong()?.takeIf { it > 0L }?.let { return it }
        rawConversationId.toString().toLongOrNull()?.takeIf { it > 0L }?.let { return it }
        val conversationIdClass = runCatching {
            activity.classLoader.loadClass(CONVERSATION_ID_CLASS)
        }.getOrNull() ?: return null
        // Values that are neither numeric nor a ConversationId yield null.
        if (!conversationIdClass.isInstance(rawConversationId)) return null
        // The kind is read from the only public no-arg method returning an enum. With none, or
        // with several, the id is rejected. Only BUGLE ids are parsed as database row ids.
        val kindAccessor = conversationIdClass.methods.singleOrNull { method ->
            method.parameterCount == 0 && method.returnType.isEnum
        } ?: return null
        if (runCatching { kindAccessor.invoke(rawConversationId).toString() }.getOrNull() != BUGLE_CONVERSATION_KIND) return null
        val idAccessor = conversationIdStringMethod(activity.classLoader) ?: return null
        return runCatching { idAccessor.invoke(rawConversationId) as? String }
            .getOrNull()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
    }

    /**
     * Picks the only public no-arg method returning String, counting inherited public methods;
     * with none or several it yields null. The class is loaded again on each call.
     */
    private fun conversationIdStringMethod(classLoader: ClassLoader): Method? =
        runCatching {
            classLoader.loadClass(CONVERSATION_ID_CLASS).methods
                .singleOrNull { method ->
                    method.parameterCount == 0 && method.returnType == String::class.java
                }
                ?.apply { isAccessible = true }
        }.getOrNull()

    // Finds instance fields whose type has exactly one no-arg method returning a ConversationId.
    private fun resolveActiveConversationAccessors(activityClass: Class<*>): List<ActiveConversationAccessor> {
        val conversationIdClass = runCatching {
            activityClass.classLoader.loadClass(CONVERSATION_ID_CLASS)
        }.getOrNull() ?: return emptyList()
        // Walks the activity class and all its superclasses. For each non-static, non-primitive
        // field, it searches the field's declared type hierarchy, private methods included, for
        // no-arg methods returning ConversationId or a subtype. distinctBy merges an override with
        // the method it overrides.
        return generateSequence(activityClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filterNot { Modifier.isStatic(it.modifiers) || it.type.isPrimitive }
            .mapNotNull { field ->
                val idAccessor = generateSequence(field.type) { it.superclass }
                    .flatMap { it.declaredMethods.asSequence() }
                    .filter { method ->
                        method.parameterCount == 0 && conversationIdClass.isAssignableFrom(method.returnType)
                    }
                    .distinctBy { it.name + it.returnType.name }
                    .singleOrNull()
                    ?: return@mapNotNull null
                // A field whose members cannot be made accessible is dropped instead of failing
                // the whole scan.
                runCatching {
                    field.isAccessible = true
                    idAccessor.isAccessible = true
                }.getOrNull() ?: return@mapNotNull null
                ActiveConversationAccessor(field, idAccessor)
            }
            .toList()
    }

    private fun resolvePhoneFromBugleDatabase(context: Context, conversationId: Long): String? {
        // An exact name or any name containing it matches; the first listed database is used, never
        // a journal, WAL or shm companion file.
        val databaseName = runCatching { context.databaseList().firstOrNull { (it == BUGLE_DATABASE_NAME || it.contains(BUGLE_DATABASE_NAME)) && listOf("-journal", "-wal", "-shm").none(it::endsWith) } }
            .getOrNull() ?: return null
        val databaseFile = context.getDatabasePath(databaseName)
        if (!databaseFile.isFile) return null
        val database = runCatching {
            SQLiteDatabase.openDatabase(
                databaseFile.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
            )
        }.getOrNull() ?: return null
        return try {
            val columns = database.rawQuery("PRAGMA table_info(conversations)", null).use { rows ->
                buildSet {
                    while (rows.moveToNext()) add(rows.getString(rows.getColumnIndexOrThrow("name")))
                }
            }
            val tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { rows ->
                buildSet {
                    while (rows.moveToNext()) add(rows.getString(0))
                }
            }
            // The normalized destination is preferred over the display destination when both
            // columns exist.
            val phoneColumn = when {
                "participant_normalized_destination" in columns -> "participant_normalized_destination"
                "participant_display_destination" in columns -> "participant_display_destination"
                else -> null
            }
            if (phoneColumn != null) {
                database.rawQuery(
                    "SELECT $phoneColumn, participant_count FROM conversations WHERE _id=?",
                    arrayOf(conversationId.toString()),
                ).use { rows ->
                    if (rows.moveToFirst() && rows.getInt(rows.getColumnIndexOrThrow("participant_count")) == 1) {
                        rows.getString(rows.getColumnIndexOrThrow(phoneColumn))
                            ?.let(::extractPhoneCandidate)
                            ?.also { phone ->
                                MaiHokuLog.i(TAG, "Google conversation recipient resolved from Bugle DB digits=${phone.count(Char::isDigit)}")
                                return phone
                            }
                    }
                }
            }
            // The join needs both tables. It succeeds only when exactly one non-null
            // normalized_destination is found; rows are not deduplicated, so the same destination
            // listed twice also yields null.
            if ("conversation_to_participants" in tables && "participants" in tables) {
                val participantDestinations = database.rawQuery(
                    "SELECT p.normalized_destination " +
                        "FROM conversation_to_participants cp " +
                        "JOIN participants p ON p._id=cp.participant_id " +
                        "WHERE cp.conversation_id=? AND p.normalized_destination IS NOT NULL",
                    arrayOf(conversationId.toString()),
                ).use { rows ->
                    buildList {
                        while (rows.moveToNext()) add(rows.getString(0))
                    }
                }
                if (participantDestinations.size == 1) {
                    participantDestinations.single()
                        .let(::extractPhoneCandidate)
                        ?.also { phone ->
                            MaiHokuLog.i(TAG, "Google conversation recipient resolved from Bugle participants digits=${phone.count(Char::isDigit)}")
                            return phone
                        }
                }
            }
            null
        } catch (error: Throwable) {
            MaiHokuLog.w(TAG, "Google Bugle conversation lookup failed: ${error.javaClass.simpleName}")
            null
        } finally {
            // Runs on every path, including the early returns inside the use blocks.
            database.close()
        }
    }

    fun unbind(activity: Activity) {
        // A late unbind from an earlier activity, after another one was bound, leaves the newer
        // binding intact.
        if (activityRef?.get() !== activity) return
        rootRef?.get()?.let { root ->
            layoutListener?.let { listener ->
                root.viewTreeObserver?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(listener)
            }
        }
        selectorRef?.get()?.let { selector -> (selector.parent as? ViewGroup)?.removeView(selector) }
        // Runs while paddedEditorRef is still set, so the editor can be reached to reset its
        // padding.
        restoreEditorPadding()
        // presences, modes and lastRequests are not cleared, so they carry over to the next bound
        // activity.
        activityRef = null
        rootRef = null
        editorRef = null
        selectorRef = null
        lastSelectorMiMode = null
        layoutListener = null
        currentPhone = null
        lastConversationLookupId = null
        lastConversationLookupPhone = null
    }

    fun onNewIntent(activity: Activity, intent: Intent, modulePackage: String) {
        // The intent is replaced before bind reads it. Clearing currentPhone means no recipient is
        // kept if the new intent does not resolve one.
        activity.intent = intent
        currentPhone = null
        bind(activity, modulePackage)
    }

    fun onPresenceChanged(phoneNumber: String, status: String, capabilities: Long, expiresAt: Long) {
        val phone = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: return
        // The cache is updated for any number. The posted UI refresh only runs when the number
        // matches the current conversation after normalization.
        presences[phone] = Presence(status, capabilities, expiresAt)
        handler.post {
            val activity = activityRef?.get() ?: return@post
            val root = rootRef?.get() ?: return@post
            if (currentPhone?.let(MiMessagePresencePolicy::normalizePhoneNumber) == phone) {
                updateSelector(activity, root)
            }
        }
    }

    fun shouldInterceptMiMessage(phoneNumber: String): Boolean {
        val phone = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: return false
        // AUTO defers to cached presence. MI_MESSAGE intercepts even without fresh presence, and
        // SMS never does. Numbers that cannot be normalized are never intercepted.
        return when (modes[phone] ?: Mode.AUTO) {
            Mode.AUTO -> canSendMiMessage(phoneNumber)
            Mode.MI_MESSAGE -> true
            Mode.SMS -> false
        }
    }

    /**
     * False when no recipient is known.
     */
    fun shouldInterceptCurrentConversation(): Boolean =
        currentPhone?.let(::shouldInterceptMiMessage) == true

    fun onRecipientResolvedBySender(phoneNumber: String) {
        val phone = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: return
        // On the main thread, a changed number gets an immediate request, while the same number is
        // refreshed only when stale. The selector is then created if needed and updated.
        handler.post {
            val previousPhone = currentPhone
            currentPhone = phone
            if (previousPhone != phone) requestPresence(phone) else requestPresenceIfStale(phone)
            val activity = activityRef?.get() ?: return@post
            val root = rootRef?.get() ?: return@post
            ensureSelector(activity, root)
            updateSelector(activity, root)
        }
    }

    fun canSendMiMessage(phoneNumber: String): Boolean {
        val normalized = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: return false
        // A number with no cached presence is treated as unavailable. Expiry is checked against
        // the current time.
        val presence = presences[normalized] ?: return false
        return MiMessagePresencePolicy.supportsSms(
            presence.status,
            presence.capabilities,
            presence.expiresAt,
            System.currentTimeMillis(),
        )
    }

    /**
     * Null after unbind or once the activity has been collected.
     */
    fun applicationContext(): Context? = activityRef?.get()?.applicationContext

    /**
     * message is a string resource id, resolved through MessagingResources when the toast is
     * shown.
     */
    fun showSendError(message: Int) {
        handler.post {
            activityRef?.get()?.let { activity ->
                Toast.makeText(activity, MessagingResources.text(activity, message), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun refreshComposer(activity: Activity, root: FrameLayout) {
        // The editor is found by resource name in the host package. Zero means this layout has no
        // compose box, and the selector is left untouched.
        val editorId = activity.resources.getIdentifier(COMPOSE_EDITOR_ID, "id", activity.packageName)
        if (editorId == 0) return
        val editor = activity.findViewById<EditText>(editorId) ?: return
        // While no recipient is known, each layout retries the lookup. The memo keeps repeats for
        // the same id cheap.
        if (currentPhone == null) {
            resolvePhoneFromConversationIntent(activity, activity.intent)?.let { phone ->
                currentPhone = phone
                requestPresence(phone)
            }
        }
        // Padding is captured only when the editor instance changes. Capturing it every time would
        // record the already widened padding as the original.
        if (paddedEditorRef?.get() !== editor) {
            restoreEditorPadding()
            paddedEditorRef = WeakReference(editor)
            originalEditorPadding = EditorPadding(
                start = editor.paddingStart,
                top = editor.paddingTop,
                end = editor.paddingEnd,
                bottom = editor.paddingBottom,
            )
        }
        editorRef = WeakReference(editor)
        // Throttled by PRESENCE_REFRESH_MS even though this runs on every layout.
        currentPhone?.let(::requestPresenceIfStale)
        ensureSelector(activity, root)
        updateSelector(activity, root)
    }

    // Accepts only normalized numbers with 7 to 20 digits.
    private fun extractPhoneCandidate(value: String): String? {
        // Finds the first phone-like run, e.g. "Tel: +1 (555) 010-0199 x" gives "+1 (555)
        // 010-0199". With no match, the whole value is normalized instead.
        val candidate = PHONE_PATTERN.find(value)?.value?.trim() ?: value
        val phone = MiMessagePresencePolicy.normalizePhoneNumber(candidate)
        if (phone == null) return null
        val digits = phone.count(Char::isDigit)
        // E.g. a normalized "12345" has 5 digits and is rejected.
        return phone.takeIf { digits in 7..20 }
    }

    private fun ensureSelector(activity: Activity, root: FrameLayout) {
        // A selector already attached to this root is kept. Otherwise the old one is detached from
        // whatever parent it has and a new one is built.
        if (selectorRef?.get()?.parent === root) return
        selectorRef?.get()?.let { previous -> (previous.parent as? ViewGroup)?.removeView(previous) }

        TextView(activity).apply {
            textSize = 12f
            setTextColor(0xFF777777.toInt())
            includeFontPadding = false
            setPadding(activity.dp(3), 0, activity.dp(3), 0)
            minWidth = activity.dp(48)
            minHeight = activity.dp(48)
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            background = null
            contentDescription = MessagingResources.text(activity, R.string.mx_compose_switch)
            // The click acts on whatever currentPhone is at the time of the tap.
            setOnClickListener { toggleCurrentMode(activity, this) }
            // Starts as a 48dp square; updateSelector sets its real size and position.
            root.addView(this, FrameLayout.LayoutParams(activity.dp(48), activity.dp(48)))
            selectorRef = WeakReference(this)
            lastSelectorMiMode = null
        }
    }

    private fun updateSelector(activity: Activity, root: FrameLayout) {
        val editor = editorRef?.get() ?: return
        val selector = selectorRef?.get() ?: return
        // updateSelector can run from onPresenceChanged or a toggle without refreshComposer, so it
        // captures the original padding itself if none is recorded.
        if (paddedEditorRef?.get() !== editor || originalEditorPadding == null) {
            restoreEditorPadding()
            paddedEditorRef = WeakReference(editor)
            originalEditorPadding = EditorPadding(
                start = editor.paddingStart,
                top = editor.paddingTop,
                end = editor.paddingEnd,
                bottom = editor.paddingBottom,
            )
        }
        val phoneNumber = currentPhone
        // With no recipient, the selector is hidden and the editor gets its original padding back.
        if (phoneNumber == null) {
            selector.visibility = View.GONE
            restoreEditorPadding(editor)
            return
        }
        selector.visibility = View.VISIBLE
        val normalizedPhone = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: return
        // In both AUTO and MI_MESSAGE, the label shows the network option only while cached
        // presence allows it; SMS mode always shows the SMS label.
        val xiaomiSms = canSendMiMessage(phoneNumber).let { available ->
            when (modes[normalizedPhone] ?: Mode.AUTO) {
                Mode.MI_MESSAGE, Mode.AUTO -> available
                Mode.SMS -> false
            }
        }
        val label = MessagingResources.text(
            activity,
            if (xiaomiSms) R.string.mx_compose_network_label else R.string.mx_compose_sms_label,
        )
        if (selector.text != label) selector.text = label
        // Color and description change only when the shown mode flips.
        if (lastSelectorMiMode != xiaomiSms) {
            val fallbackColor = editor.currentTextColor
            selector.setTextColor(
                if (xiaomiSms) {
                    resolveAccentColor(activity)
                } else {
                    // The SMS label reuses the editor's text color at alpha 190 of 255.
                    Color.argb(190, Color.red(fallbackColor), Color.green(fallbackColor), Color.blue(fallbackColor))
                },
            )
            selector.contentDescription = if (xiaomiSms) {
                MessagingResources.text(activity, R.string.mx_compose_switch_sms)
            } else {
                MessagingResources.text(activity, R.string.mx_compose_switch_network)
            }
            lastSelectorMiMode = xiaomiSms
        }

        // The difference of the two screen positions gives offsets inside root, e.g. editor x=120,
        // root x=0 and start padding 16 give leftMargin 136.
        val editorLocation = IntArray(2)
        val rootLocation = IntArray(2)
        editor.getLocationOnScreen(editorLocation)
        root.getLocationOnScreen(rootLocation)
        val originalPadding = originalEditorPadding ?: EditorPadding(
            start = editor.paddingStart,
            top = editor.paddingTop,
            end = editor.paddingEnd,
            bottom = editor.paddingBottom,
        )
        selector.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Width is at least 48dp. Height follows the editor but is at least 48dp.
        val selectorWidth = maxOf(selector.measuredWidth, activity.dp(48))
        val selectorHeight = maxOf(editor.height, activity.dp(48))
        // E.g. at density 2, an original start of 16px, a 96px selector and a 6px gap give 118px.
        // The other three sides are kept at their original values.
        val requiredPadding = originalPadding.start + selectorWidth + activity.dp(3)
        // Padding is set only on change. Each change requests a layout, which fires the listener
        // and runs this code again.
        if (editor.paddingStart != requiredPadding || editor.paddingTop != originalPadding.top || editor.paddingEnd != originalPadding.end || editor.paddingBottom != originalPadding.bottom) {
            editor.setPaddingRelative(requiredPadding, originalPadding.top, originalPadding.end, originalPadding.bottom)
        }

        val params = selector.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(selectorWidth, selectorHeight)
        val left = editorLocation[0] - rootLocation[0] + originalPadding.start
        val top = editorLocation[1] - rootLocation[1]
        // Same guard as for padding, so unchanged params do not trigger another layout.
        if (
            params.width != selectorWidth ||
            params.height != selectorHeight ||
            params.leftMargin != left ||
            params.topMargin != top ||
            params.gravity != (Gravity.START or Gravity.TOP)
        ) {
            params.gravity = Gravity.START or Gravity.TOP
            params.width = selectorWidth
            params.height = selectorHeight
            params.leftMargin = left
            params.topMargin = top
            selector.layoutParams = params
        }
        // Keeps the selector above host views added to root after it. Bringing it forward asks for
        // another layout, so it is done only when another view is above it.
        if (root.getChildAt(root.childCount - 1) !== selector) selector.bringToFront()
    }

    /**
     * The default is the padded editor. Passing any other editor changes nothing and keeps the
     * record. The record is cleared when the padded editor is passed or has been collected.
     */
    private fun restoreEditorPadding(editor: EditText? = paddedEditorRef?.get()) {
        val original = originalEditorPadding ?: return
        if (editor != null) {
            if (
                paddedEditorRef?.get() === editor &&
                (editor.paddingStart != original.start ||
                    editor.paddingTop != original.top ||
                    editor.paddingEnd != original.end ||
                    editor.paddingBottom != original.bottom)
            ) {
                editor.setPaddingRelative(original.start, original.top, original.end, original.bottom)
            }
            if (paddedEditorRef?.get() !== editor) return
        }
        paddedEditorRef = null
        originalEditorPadding = null
    }

    /**
     * SMS switches to MI_MESSAGE only if presence currently allows it; otherwise a toast is shown
     * and the mode stays. AUTO and MI_MESSAGE both switch to SMS, so the first tap in AUTO always
     * selects SMS.
     */
    private fun toggleCurrentMode(activity: Activity, selector: TextView) {
        val phoneNumber = currentPhone ?: return
        val normalizedPhone = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: return
        val currentMode = modes[normalizedPhone] ?: Mode.AUTO
        val availableAsMi = canSendMiMessage(phoneNumber)
        if (currentMode == Mode.SMS) {
            if (!availableAsMi) {
                Toast.makeText(activity, MessagingResources.text(activity, R.string.mx_send_recipient_unavailable), Toast.LENGTH_SHORT).show()
                return
            }
            modes[normalizedPhone] = Mode.MI_MESSAGE
        } else {
            modes[normalizedPhone] = Mode.SMS
        }
        rootRef?.get()?.let { root -> updateSelector(activity, root) }
    }

    private fun requestPresence(phone: String) {
        val normalized = MiMessagePresencePolicy.normalizePhoneNumber(phone) ?: return
        // The stamp is recorded even when no activity or module package is available and nothing
        // is sent.
        lastRequests[normalized] = RequestStamp(System.currentTimeMillis())
        val activity = activityRef?.get()
        val modulePackage = modulePackageName
        if (activity != null && modulePackage != null) {
            MessagingHostBridge.requestPresence(activity, modulePackage, phone)
        }
    }

    private fun requestPresenceIfStale(phone: String) {
        val normalized = MiMessagePresencePolicy.normalizePhoneNumber(phone) ?: return
        // A number never requested counts from 0, so it is always stale.
        val lastRequestAt = lastRequests[normalized]?.requestedAt ?: 0L
        if (System.currentTimeMillis() - lastRequestAt >= PRESENCE_REFRESH_MS) {
            requestPresence(phone)
        }
    }

    private fun resolveAccentColor(context: Context): Int {
        val value = TypedValue()
        // With resolveRefs true, a resource reference is followed. If getColor fails, the raw data
        // is used; an unresolved attribute gives a fixed fallback color.
        val resolved = context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)
        if (!resolved) return 0xFF3F51B5.toInt()
        if (value.resourceId != 0) {
            return runCatching { context.getColor(value.resourceId) }.getOrDefault(value.data)
        }
        return value.data
    }

    /**
     * Truncates toward zero, e.g. 3dp at density 2.625 is 7.875, which gives 7px.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private data class Presence(val status: String, val capabilities: Long, val expiresAt: Long)

    private data class RequestStamp(val requestedAt: Long)

    /**
     * peer is a field on the activity; currentId is called on that field's value to get a
     * ConversationId.
     */
    private data class ActiveConversationAccessor(val peer: Field, val currentId: Method)

    private data class EditorPadding(val start: Int, val top: Int, val end: Int, val bottom: Int)

    private enum class Mode {
        AUTO,
        MI_MESSAGE,
        SMS,
    }

    /**
     * Matches an optional plus and a digit, optionally followed by up to 24 digits, spaces,
     * parentheses, dots or hyphens and a final digit, with no digit directly before or after. A
     * lone digit also matches, and the 7 to 20 digit check in extractPhoneCandidate then rejects
     * it.
     */
    private val PHONE_PATTERN = Regex("""(?<![0-9])\+?[0-9](?:[0-9\s().-]{1,24}[0-9])?(?![0-9])""")
}
