// Stand-in for Play billing (com.android.billingclient.api), which is not on these machines.
// Only the members GoogleOneBillingSession calls. It connects at once, answers product queries
// from a catalogue file (catalogue.json beside this file, or the file named by the system
// property maihoku.billing.catalogue), and answers every purchase flow unpaid: the flow starts,
// then the purchase listener hears USER_CANCELED with no purchases.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import java.io.File

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected() {}
}

class Purchase private constructor()

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: MutableList<ProductDetails>)
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val subscriptionOfferDetails: MutableList<SubscriptionOfferDetails>?,
) {
    class SubscriptionOfferDetails internal constructor(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val pricingPhases: PricingPhases,
    )

    class PricingPhases internal constructor(val pricingPhaseList: MutableList<PricingPhase>)

    class PricingPhase internal constructor(
        val priceAmountMicros: Long,
        val formattedPrice: String,
        val billingPeriod: String,
        val billingCycleCount: Int,
    )
}

class QueryProductDetailsParams private constructor(internal val products: List<Product>) {
    class Product private constructor(internal val productId: String, internal val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(value: String) = apply { productId = value }
            fun setProductType(value: String) = apply { productType = value }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = listOf<Product>()
        fun setProductList(value: List<Product>) = apply { products = value }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val products: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(internal val details: ProductDetails?, internal val offerToken: String?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(value: ProductDetails) = apply { details = value }
            fun setOfferToken(value: String) = apply { offerToken = value }
            fun build() = ProductDetailsParams(details, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(value: List<ProductDetailsParams>) = apply { products = value }
        fun build() = BillingFlowParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private val main = Handler(Looper.getMainLooper())
    private var connected = false

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
    }

    object ProductType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }

    /**
     * The context is kept but never read here; the real library uses it to connect to the Play
     * billing service.
     */
    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pending = false
        fun setListener(value: PurchasesUpdatedListener) = apply { listener = value }
        fun enablePendingPurchases() = apply { pending = true }
        fun build(): BillingClient {
            // As the real library does, a client without pending purchases is refused.
            require(pending) { "Pending purchases for one-time products must be supported." }
            return BillingClient(listener)
        }
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        connected = true
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    fun endConnection() {
        connected = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        main.post {
            if (!connected) {
                responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), mutableListOf())
                return@post
            }
            val catalogue = catalogue()
            val found = params.products.mapNotNull { wanted ->
                catalogue.firstOrNull { it.productId == wanted.productId && it.productType == wanted.productType }
            }
            responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK, ""), found.toMutableList())
        }
    }

    /**
     * The activity is ignored here; the real library opens its purchase screen from it.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")
        if (params.products.isEmpty() || params.products.any { it.details == null || it.offerToken == null }) {
            return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Product details and offer token are required")
        }
        // Nothing is ever paid here: the flow ends as if the user backed out.
        main.post {
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "No payment on this machine"), null)
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    private fun catalogue(): List<ProductDetails> {
        val path = System.getProperty(CATALOGUE_PROPERTY)
        val text = if (path != null) {
            File(path).readText()
        } else {
            BillingClient::class.java.getResourceAsStream("catalogue.json")!!.use { it.readBytes().decodeToString() }
        }
        return JsonParser.parseString(text).asJsonArray.map { element ->
            val product = element.asJsonObject
            // Every product gets a list of offers here, even one-time ones, while the real library
            // gives null subscriptionOfferDetails for in-app products.
            ProductDetails(
                product["productId"].asString,
                product["productType"].asString,
                product.getAsJsonArray("offers").map { item ->
                    val offer = item.asJsonObject
                    ProductDetails.SubscriptionOfferDetails(
                        offer["basePlanId"].asString,
                        offer["offerId"]?.takeUnless { it.isJsonNull }?.asString,
                        offer["offerToken"].asString,
                        ProductDetails.PricingPhases(
                            offer.getAsJsonArray("phases").map { phaseItem ->
                                val phase = phaseItem.asJsonObject
                                ProductDetails.PricingPhase(
                                    phase["priceAmountMicros"].asLong,
                                    phase["formattedPrice"].asString,
                                    phase["billingPeriod"].asString,
                                    phase["billingCycleCount"].asInt,
                                )
                            }.toMutableList(),
                        ),
                    )
                }.toMutableList(),
            )
        }
    }

    companion object {
        const val CATALOGUE_PROPERTY = "maihoku.billing.catalogue"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
