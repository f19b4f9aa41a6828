/*
 * Looks up Play Billing subscription offers for a fixed list of products, sorts them and takes the
 * user through dialogs from an offer list to an offer's details and, for offers whose first phase
 * is free, to Play's checkout sheet. query() opens a new BillingClient. Its setup callback runs
 * queryProducts, whose result callback hands the offers to showOffers on the UI thread through
 * onActivity. Every callback carries the request id taken when query() ran, and isCurrent checks
 * it against requestId and closed, so a later query() or close() silences older callbacks. The
 * activity is held weakly, and close() ends the session for good.
 */
package io.github.prireno.maihoku.features.googleone

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.hook.ModuleResources
import java.lang.ref.WeakReference

internal class GoogleOneBillingSession(activity: Activity) {

    /**
     * Held weakly so the session does not keep the activity alive; every UI path returns quietly
     * once it has been collected or cleared.
     */
    private val activityRef = WeakReference(activity)
    private var client: BillingClient? = null
    /**
     * Volatile because billing callbacks may run on threads other than the one that calls close().
     */
    @Volatile private var closed = false
    // Bumped on every query and on close so callbacks from older requests are ignored.
    @Volatile private var requestId = 0

    /**
     * Example: a first call gets id 1 and a second call gets id 2 and ends the first client, so a
     * late callback from the first fails isCurrent(1) and is dropped.
     */
    fun query() {
        if (closed) return
        val activity = activityRef.get() ?: return
        val id = ++requestId
        // Ending the old client before building a new one keeps at most one connection open per
        // session.
        client?.endConnection()
        client = null
        // notice checks only closed and the activity state, not the request id, so this toast
        // shows even if a newer query follows at once.
        notice(R.string.googleone_querying)

        try {
            // The application context keeps the activity out of the client. The purchases listener
            // only toasts the response code, and only while this request is current.
            val billing = BillingClient.newBuilder(activity.applicationContext)
                .setListener { result, _ ->
                    if (isCurrent(id)) {
                        notice(R.string.googleone_purchase_callback, result.responseCode)
                    }
                }
                .enablePendingPurchases()
                .build()
            client = billing
            billing.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // Setup finishes asynchronously, and products are queried only after it
                    // reports OK.
                    if (!isCurrent(id)) return
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        failure(id, R.string.googleone_connection_failed, result.responseCode, result.debugMessage)
                        return
                    }
                    queryProducts(billing, id)
                }

                override fun onBillingServiceDisconnected() {
                    // A disconnect is reported once as a failure, and no reconnection is
                    // attempted.
                    if (isCurrent(id)) failure(id, R.string.googleone_connection_lost)
                }
            })
        } catch (error: Throwable) {
            MaiHokuLog.e(TAG, "Billing client initialization failed", error)
            // Any exception from building or connecting becomes a toast that names only the
            // exception class.
            failure(id, R.string.googleone_init_failed, error.javaClass.simpleName)
        }
    }

    private fun queryProducts(billing: BillingClient, id: Int) {
        try {
            // Every id in PRODUCT_IDS is requested as a subscription in one batched query.
            val products = PRODUCT_IDS.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build()
            billing.queryProductDetailsAsync(params) { result, details ->
                if (!isCurrent(id)) return@queryProductDetailsAsync
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    failure(id, R.string.googleone_query_failed, result.responseCode, result.debugMessage)
                    return@queryProductDetailsAsync
                }

                // Products with no subscription offers add nothing, because of orEmpty. Free-first
                // offers sort first, then by OfferPricing.freeMonths descending. sortedWith is
                // stable, so ties keep the order Play returned.
                val offers = details.flatMap { product ->
                    product.subscriptionOfferDetails.orEmpty().map { offer ->
                        val phases = offer.pricingPhases.pricingPhaseList.map { phase ->
                            OfferPhase(
                                phase.priceAmountMicros,
                                phase.formattedPrice,
                                phase.billingPeriod,
                                phase.billingCycleCount,
                            )
                        }
                        AvailableOffer(product, offer, phases)
                    }
                }.sortedWith(
                    compareByDescending<AvailableOffer> { it.isFreeTrial }
                        .thenByDescending { OfferPricing.freeMonths(it.phases) },
                )
                // The query callback may run off the main thread, so onActivity posts the dialog
                // and rechecks the id and the activity state first.
                onActivity(id) { activity -> showOffers(activity, id, offers) }
            }
        } catch (error: Throwable) {
            MaiHokuLog.e(TAG, "Product query failed", error)
            failure(id, R.string.googleone_query_exception, error.javaClass.simpleName)
        }
    }

    private fun showOffers(activity: Activity, id: Int, offers: List<AvailableOffer>) {
        // An empty result still shows a dialog, so the user sees that the query finished.
        if (offers.isEmpty()) {
            AlertDialog.Builder(activity)
                .setTitle(text(activity, R.string.googleone_offers_title))
                .setMessage(text(activity, R.string.googleone_offers_empty))
                .setPositiveButton(text(activity, R.string.googleone_ok), null)
                .show()
            return
        }

        // Labels come from the same list in the same order, so "which" indexes offers directly.
        // The tap rechecks isCurrent because the dialog can outlive a newer query or close().
        AlertDialog.Builder(activity)
            .setTitle(text(activity, R.string.googleone_offers_count, offers.size))
            .setItems(offers.map { it.label(activity) }.toTypedArray()) { _, which ->
                if (isCurrent(id)) showOfferDetail(activity, id, offers[which])
            }
            .setNegativeButton(text(activity, R.string.googleone_close), null)
            .show()
    }

    private fun showOfferDetail(activity: Activity, id: Int, offer: AvailableOffer) {
        val details = buildString {
            append(text(activity, R.string.googleone_product_line, offer.product.productId))
            // A null offerId means the base plan itself, so a placeholder text is shown instead.
            append(text(activity, R.string.googleone_offer_id_line, offer.details.offerId ?: text(activity, R.string.googleone_base_plan)))
            append(text(activity, R.string.googleone_plan_id_line, offer.details.basePlanId))
            append(text(activity, R.string.googleone_pricing_header))
            append(describePhases(activity, offer.phases))
            append(text(activity, R.string.googleone_eligibility_notice))
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(text(activity, R.string.googleone_details_title))
            .setMessage(details)
            .setNegativeButton(text(activity, R.string.googleone_back), null)
        // Checkout is offered only for offers whose first phase is free, and only after a second
        // confirmation dialog.
        if (offer.isFreeTrial) {
            dialog.setPositiveButton(text(activity, R.string.googleone_checkout)) { _, _ ->
                AlertDialog.Builder(activity)
                    .setTitle(text(activity, R.string.googleone_confirm_title))
                    .setMessage(text(activity, R.string.googleone_confirm_message))
                    .setNegativeButton(text(activity, R.string.googleone_cancel), null)
                    .setPositiveButton(text(activity, R.string.googleone_open_checkout)) { _, _ ->
                        launchOfficialBilling(activity, id, offer)
                    }
                    .show()
            }
        }
        dialog.show()
    }

    private fun launchOfficialBilling(activity: Activity, id: Int, offer: AvailableOffer) {
        // Rechecked because the user may confirm long after the query finished.
        if (!isCurrent(id) || activity.isFinishing || activity.isDestroyed) return
        // For a current id this is the same client that returned offer.product.
        val billing = client ?: return
        try {
            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(offer.product)
                .setOfferToken(offer.details.offerToken)
                .build()
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productParams))
                .build()
            // This only opens Play's own purchase sheet. The result says whether it launched, and
            // purchase updates reach the listener set in query().
            val result = billing.launchBillingFlow(activity, flowParams)
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                failure(id, R.string.googleone_checkout_failed, result.responseCode, result.debugMessage)
            } else {
                MaiHokuLog.i(TAG, "Official Play checkout launched; user must confirm manually")
            }
        } catch (error: Throwable) {
            MaiHokuLog.e(TAG, "Official checkout launch failed", error)
            failure(id, R.string.googleone_checkout_exception, error.javaClass.simpleName)
        }
    }

    /**
     * Example: after close() sets closed and bumps requestId, every earlier id fails.
     */
    private fun isCurrent(id: Int) = !closed && id == requestId

    private fun onActivity(id: Int, action: (Activity) -> Unit) {
        val activity = activityRef.get() ?: return
        activity.runOnUiThread {
            // Checked inside the posted block because state can change between posting and
            // running.
            if (!isCurrent(id) || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            // Exceptions from dialog code are logged instead of being thrown on the UI thread.
            runCatching { action(activity) }.onFailure {
                MaiHokuLog.e(TAG, "Google One UI operation failed", it)
            }
        }
    }

    private fun text(activity: Activity, id: Int, vararg args: Any): String = ModuleResources.text(activity, id, *args)

    private fun describePhases(activity: Activity, phases: List<OfferPhase>): String {
        // With no phases, one "unavailable" line replaces the list.
        if (phases.isEmpty()) return text(activity, R.string.googleone_pricing_unavailable)
        return phases.mapIndexed { index, phase ->
            val price = if (phase.amountMicros == 0L) {
                text(activity, R.string.googleone_free_price)
            } else {
                phase.formattedPrice
            }
            // Counts of 0 or below use the ongoing text instead of a number.
            val cycles = if (phase.billingCycles > 0) {
                text(activity, R.string.googleone_phase_cycles, phase.billingCycles)
            } else {
                text(activity, R.string.googleone_phase_ongoing)
            }
            text(activity, R.string.googleone_phase_line, index + 1, price, phase.billingPeriod, cycles)
        }.joinToString("\n")
    }

    /**
     * Routing through onActivity means failures from stale or closed requests show nothing. The
     * text is logged as a warning and toasted with long duration.
     */
    private fun failure(id: Int, message: Int, vararg args: Any) {
        onActivity(id) { activity ->
            val text = text(activity, message, *args)
            MaiHokuLog.w(TAG, text)
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }

    private fun notice(message: Int, vararg args: Any) {
        // Unlike failure, this ignores the request id and checks only closed and the activity
        // state.
        val activity = activityRef.get() ?: return
        activity.runOnUiThread {
            if (!closed && !activity.isFinishing && !activity.isDestroyed) {
                Toast.makeText(activity, text(activity, message, *args), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun close() {
        // closed is set and the id bumped before the client ends, so in-flight callbacks already
        // fail isCurrent. After this, query() returns at once, so the session cannot be reused.
        closed = true
        requestId++
        client?.endConnection()
        client = null
        activityRef.clear()
    }

    private data class AvailableOffer(
        val product: ProductDetails,
        val details: ProductDetails.SubscriptionOfferDetails,
        val phases: List<OfferPhase>,
    ) {
        /**
         * Recomputed from the phases by OfferPricing on each access rather than stored.
         */
        val isFreeTrial: Boolean get() = OfferPricing.hasFreeFirstPhase(phases)

        fun label(activity: Activity): String {
            // A row shows the product id, the offer id or else the base plan id, and the free or
            // paid kind.
            val kind = ModuleResources.text(activity, if (isFreeTrial) R.string.googleone_offer_free else R.string.googleone_offer_paid)
            return ModuleResources.text(
                activity,
                R.string.googleone_offer_row,
                product.productId,
                details.offerId ?: details.basePlanId,
                kind,
            )
        }
    }

    private companion object {
        const val TAG = "GoogleOneBilling"
        /**
         * Every query requests these product ids, and the offer list is built only from what Play
         * returns for them.
         */
        val PRODUCT_IDS = listOf("g1.play.20tb", "g1.play.ai.pro", "g1.30tb", "g1.2tb.ai.subs_variant")
    }
}
