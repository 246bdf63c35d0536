/*
 * Robolectric tests of ExternalBridge. open and shareText return an empty string on success or an
 * Arabic message otherwise. Each test reads the started intent to check the action, data and
 * extras that each kind of link or share produced.
 */
package website.jasim_pos.wadeh

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalBridgeTest {
    private val activity = launch()
    private val external = activity.bridge<ExternalBridge>("WadehExternal")

    /** Opens [url] through the bridge and returns the intent that was started. */
    private fun open(url: String): Intent {
        // Checks that the call succeeded before taking the started intent, so a failed open shows
        // up here, not as a null intent later.
        assertEquals("", external.open(url))
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun openRoutesEachKindOfLink() {
        open("https://example.com/a").let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://example.com/a", it.dataString)
        }
        // tel: opens the dialler with the number rather than placing a call.
        open("tel:0791234567").let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:0791234567", it.dataString)
        }
        // sms: becomes SENDTO with smsto: and the bare number. The query is dropped from the data,
        // and the body value moves into the sms_body extra.
        open("sms:0791234567?subject=x&body=hello").let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("smsto:0791234567", it.dataString)
            assertEquals("hello", it.getStringExtra("sms_body"))
        }
        open("mailto:sales@example.com").let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:sales@example.com", it.dataString)
        }
        // An unsupported scheme starts nothing and returns a message that names the scheme, here
        // ftp.
        assertEquals("نوع رابط غير مدعوم: ftp", external.open("ftp://example.com"))
    }

    @Test
    fun intentLinkFallsBackToItsBrowserUrlWhenNoAppTakesIt() {
        // Only the fallback URL resolves, and activity checks are on, so the scanner package
        // cannot be started. The bridge must then open the percent-encoded browser_fallback_url
        // from the intent: link.
        val fallback = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/scan")).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(activity.packageManager).addResolveInfoForIntent(fallback, android.content.pm.ResolveInfo())
        shadowOf(activity.application).checkActivities(true)
        val started = open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end")
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/scan", started.dataString)
    }

    @Test
    fun shareTextOpensTheChooserWithTextAndSubject() {
        // The first argument is the subject and the second the text, and both end up on the SEND
        // intent inside the chooser.
        assertEquals("", external.shareText("فاتورة", "المجموع 5 دنانير"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("المجموع 5 دنانير", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("فاتورة", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
