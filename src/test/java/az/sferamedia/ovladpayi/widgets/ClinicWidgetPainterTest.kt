/*
 * Calls ClinicWidgetPainter.render directly, without the store or the AppWidgetManager, to pin
 * down the rules behind the pictures and their descriptions. Covered are the not-ready pregnancy
 * face, week and percent formatting per locale, how Up next picks its event from faulty input, the
 * deep link for each status and kind, and how multiline titles are cut. Payloads come from
 * ClinicWidgetJobsTest's builders and are edited as JSONObject where a case needs other fields.
 */
package az.sferamedia.ovladpayi.widgets

import android.graphics.Bitmap
import android.graphics.Color
import az.sferamedia.ovladpayi.widgets.ClinicWidgetJobsTest.Companion.appointments
import az.sferamedia.ovladpayi.widgets.ClinicWidgetJobsTest.Companion.pregnancy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The rules that the widgets' drawing rests on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClinicWidgetPainterTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Renders at 110 × 110 by default, the small size.
     */
    private fun render(kind: ClinicWidgetKind, payload: String?, width: Int = 110, height: Int = 110) =
        ClinicWidgetPainter.render(app, kind, payload, width, height, false)

    @Test
    fun pregnancyNotReadyShowsTheActionLabel() {
        // Only snapshotVersion drops from 2 to 1, while status and ready stay as built, so the
        // not-ready text expected below comes from the lowered version.
        val stale = JSONObject(pregnancy(dueInDays = 140))
            .put("snapshotVersion", 1)
            .put("title", "Pregnancy")
            .put("actionLabel", "Update the app")
            .toString()

        // The description joins the title and the action label with ". ".
        assertEquals("Pregnancy. Update the app", render(ClinicWidgetKind.PREGNANCY, stale).contentDescription)
    }

    @Test
    fun pregnancyProgressGivesWeekAndPercentWithTheLocaleSeparator() {
        fun described(dueInDays: Long, locale: String = "az") =
            render(ClinicWidgetKind.PREGNANCY, pregnancy(dueInDays, locale)).contentDescription

        // 180 days left means 100 of 280 days gone, and 100 / 280 is 35.7%; az writes a decimal
        // comma and en a decimal point.
        assertEquals("Week 14: 35,7%", described(180))
        assertEquals("Week 14: 35.7%", described(180, locale = "en"))
        assertEquals("Week 1: 0,7%", described(278))
        // Ten days past the due date still gives 100%, so the percent is capped.
        assertEquals("Week 41: 100%", described(-10))
    }

    @Test
    fun upNextSkipsUnparsableAndPastEventsAndFallsBackFromAnInvalidZone() {
        // Adds an unknown zone id and an event with no id or deep link whose startIso "tomorrow"
        // cannot be parsed; the expected result is the same as for the valid events alone.
        val payload = JSONObject(appointments("Blood test" to -2L, "Ultrasound" to 2L)).put("timeZone", "Mars/Olympus")
        payload.getJSONArray("events").put(JSONObject().put("title", "Broken").put("startIso", "tomorrow"))

        val rendered = render(ClinicWidgetKind.UP_NEXT, payload.toString())

        assertEquals("Up next. Ultrasound.", rendered.contentDescription)
        assertEquals("ovladpayi:///event/Ultrasound", rendered.deepLink)
    }

    @Test
    fun signedOutLinksToLoginAndUnavailableToTheWidget() {
        val signedOut = appointments(status = "logged_out")
        val unavailable = appointments(status = "unavailable")

        // logged_out links to login and unavailable to the kind's own action link; the clinic card
        // sends unavailable to login as well, and a ready card with no other fields to the app
        // root.
        assertEquals("ovladpayi:///login", render(ClinicWidgetKind.UP_NEXT, signedOut).deepLink)
        assertEquals("ovladpayi:///widget?action=appointments", render(ClinicWidgetKind.UP_NEXT, unavailable).deepLink)
        assertEquals("ovladpayi:///login", render(ClinicWidgetKind.CALENDAR, signedOut).deepLink)
        assertEquals("ovladpayi:///widget?action=calendar", render(ClinicWidgetKind.CALENDAR, unavailable).deepLink)
        assertEquals("ovladpayi:///login", render(ClinicWidgetKind.CLINIC_CARD, """{"status":"unavailable"}""").deepLink)
        assertEquals("ovladpayi:///", render(ClinicWidgetKind.CLINIC_CARD, """{"status":"ready"}""").deepLink)
    }

    @Test
    fun multilineTextFillsItsLastLineBeforeCuttingWords() {
        // The small Up next widget draws the title in two lines, the second with its baseline at
        // height - 10.6; rows 90 to 99 hold only that line.
        fun secondLineEnd(title: String): Int {
            // Renders an event two days ahead with the given title at the small size.
            val bitmap: Bitmap = render(ClinicWidgetKind.UP_NEXT, appointments(title to 2L)).bitmap
            // Finds the rightmost column from 14 to 95 with a pixel in those rows whose red
            // channel is above 200; last throws if no column matches.
            return (14 until 96).last { x -> (90..99).any { y -> Color.red(bitmap.getPixel(x, y)) > 200 } }
        }

        // Before the fix, the second line held "Mo…", as wide as "Mo" and an ellipsis.
        assertTrue(secondLineEnd("Gynaecologist Mo checkup") > secondLineEnd("Gynaecologist Mo") + 20)
    }
}
