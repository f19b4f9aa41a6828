/*
 * Loads the module into the Google One package and drives the offers button it adds to a plain
 * activity. It checks the offer list order, the empty-catalogue message, the detail text of a free
 * trial, and the result of checkout. It uses Robolectric's shadow dialogs and toasts, and it idles
 * the main looper after each click.
 */
package io.github.prireno.maihoku.features.googleone

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import io.github.prireno.maihoku.MaiHokuModule
import io.github.prireno.maihoku.ModuleHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GoogleOneHookTest {
    private lateinit var activity: Activity

    @Before
    fun start() {
        // The module must be loaded before the activity is built so that its hook can add the
        // offers button.
        ModuleHost.load(MaiHokuModule.GOOGLE_ONE)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun reset() {
        // Removes the catalogue override set by one test so later tests read the default catalogue
        // again.
        System.clearProperty(BillingClient.CATALOGUE_PROPERTY)
    }

    /**
     * Finds the injected button by its tag, checks its label, clicks it, and idles the looper so
     * the posted dialog exists before it is fetched.
     */
    private fun clickOffers(): AlertDialog {
        val button = activity.window.decorView.findViewWithTag<TextView>("maihoku.googleone.offer.button")
        assertEquals("Offers", button.text)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun clickListsCatalogueOffersFreeTrialsFirst() {
        val dialog = clickOffers()
        // The catalogue's two free trials are listed before its paid plan.
        assertEquals(
            listOf(
                "g1.play.ai.pro · trial-2m (free trial)",
                "g1.2tb.ai.subs_variant · trial-1m (free trial)",
                "g1.2tb.ai.subs_variant · monthly (paid)",
            ),
            shadowOf(dialog).items.map(CharSequence::toString),
        )
    }

    @Test
    fun emptyCatalogueShowsTheEmptyMessage() {
        val empty = File.createTempFile("catalogue", ".json").apply { writeText("[]"); deleteOnExit() }
        // Points the catalogue at a file holding an empty JSON array.
        System.setProperty(BillingClient.CATALOGUE_PROPERTY, empty.path)
        assertEquals("No offers found.", shadowOf(clickOffers()).message.toString())
    }

    @Test
    fun checkoutOfAFreeTrialAnswersUnpaid() {
        shadowOf(clickOffers()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        // Picking the first offer shows its product, offer, base plan and each pricing phase, one
        // per line.
        assertEquals(
            listOf(
                "Product: g1.play.ai.pro", "Offer: trial-2m", "Base plan: monthly", "Pricing",
                "Phase 1: Free every P1M, 2 cycles", "Phase 2: $21.99 every P1M, ongoing",
                "The store decides at checkout whether this account can take the offer.",
            ),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.lines(),
        )
        // The offer's details, then the confirmation: each opens checkout one step further.
        repeat(2) {
            // Each dialog is shown from a posted task, so the looper is idled before its positive
            // button is clicked.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Checkout ends in a toast carrying the billing response code, here USER_CANCELED.
        assertEquals("Purchase result: code ${BillingClient.BillingResponseCode.USER_CANCELED}", ShadowToast.getTextOfLatestToast())
    }
}
