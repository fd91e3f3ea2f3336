/*
 * Drives each widget end to end under Robolectric: widgets are placed through the shadow
 * AppWidgetManager, payloads arrive through the module's "updateWidget" function, and each test
 * reads back the ImageView the host holds for that widget id. Placing, resizing and deleting a
 * widget reach BaseClinicWidgetProvider's callbacks, while the tap helper clicks the view and
 * reports the activity it started, if any. Payloads are kept per storage key, so the tests expect
 * one "appointments" call to redraw both appointment widgets and leave other kinds alone. The
 * companion builds the JSON payloads, which ClinicWidgetPainterTest also imports.
 */
package az.sferamedia.ovladpayi.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.ImageView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The jobs of the widgets, each through the module and the AppWidgetManager as the hosts use them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClinicWidgetJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    /**
     * Creates a widget of the given provider with the image layout and returns its id; the
     * placement test shows that the new widget is drawn at once from whatever the store already
     * holds.
     */
    private fun place(provider: Class<out AppWidgetProvider>) =
        shadowOf(manager).createWidget(provider, R.layout.clinic_widget_image)

    /**
     * The view the shadow manager holds for the id is cast to ImageView; a view of any other type
     * fails here with ClassCastException.
     */
    private fun view(id: Int) = shadowOf(manager).getViewFor(id) as ImageView

    /**
     * Tests check this bitmap's size and pixels, while the drawable itself is compared by identity
     * to prove that a widget was not redrawn.
     */
    private fun bitmap(id: Int): Bitmap = (view(id).drawable as BitmapDrawable).bitmap

    /**
     * Builds a new module on the given context and calls its "updateWidget" function as the
     * JavaScript side would, with the kind and the payload as its two arguments; here the function
     * runs on the calling thread, so the redraw is done when the call returns.
     */
    private fun updateWidget(kind: String, payload: String, context: Context? = app) {
        val module = ClinicWidgetsModule().apply { appContext = AppContext(context) }
        module.definition().asyncFunctions.getValue("updateWidget")(listOf(kind, payload))
    }

    /** Taps the widget as the launcher does and returns the activity it opened, if any. */
    private fun tap(id: Int): Intent? {
        view(id).performClick()
        // Runs the main looper so that the click's broadcast or activity start is delivered before
        // it is checked.
        ShadowLooper.idleMainLooper()
        // This is null when the tap sent a broadcast instead of starting an activity, as a ready
        // clinic card's tap does.
        return shadowOf(app).nextStartedActivity
    }

    private fun resize(id: Int, width: Int, height: Int) {
        // Only MIN_WIDTH and MAX_HEIGHT are set, and the size tests expect the bitmap at exactly
        // these two values, e.g. resize(id, 320, 180) gives a 320 × 180 bitmap.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
        })
        // The options change reaches the provider's onAppWidgetOptionsChanged, which redraws;
        // idling lets that run before the caller checks the result.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun updateWidgetSavesThePayloadAndRedrawsBothAppointmentWidgets() {
        val upNext = place(UpNextWidgetProvider::class.java)
        val calendar = place(AppointmentCalendarWidgetProvider::class.java)
        val pregnancy = place(PregnancyProcessWidgetProvider::class.java)
        // Keeps the pregnancy widget's current drawable so that the identity check below proves an
        // appointments update leaves other kinds undrawn.
        val pregnancyBefore = view(pregnancy).drawable

        // UP_NEXT and CALENDAR both read "appointments", so this one call is expected to redraw
        // both of them.
        updateWidget("appointments", appointments("Ultrasound" to 2L))

        assertEquals("Up next. Ultrasound.", view(upNext).contentDescription)
        assertEquals("Appointment calendar", view(calendar).contentDescription)
        assertSame(pregnancyBefore, view(pregnancy).drawable)
    }

    @Test
    fun updateWidgetWithAnUnknownKindRedrawsNothing() {
        val calendar = place(AppointmentCalendarWidgetProvider::class.java)
        val before = view(calendar).drawable

        // "calendar" names a kind but is not any kind's storage key, so no widget reads it and
        // nothing is redrawn.
        updateWidget("calendar", appointments("Ultrasound" to 2L))

        assertSame(before, view(calendar).drawable)
    }

    @Test
    fun updateWidgetWithoutReactContextFails() {
        assertThrows(Exceptions.ReactContextLost::class.java) {
            updateWidget("pregnancy", pregnancy(dueInDays = 140), context = null)
        }
        // The call throws before anything is saved, so the store still holds no pregnancy payload.
        assertNull(ClinicWidgetStore.payload(app, "pregnancy"))
    }

    @Test
    fun pregnancyWidgetShowsProgressOfAReadyPayload() {
        val id = place(PregnancyProcessWidgetProvider::class.java)

        updateWidget("pregnancy", pregnancy(dueInDays = 140))

        // The expected text matches 140 days gone of a 280-day term: 140 days is 20 weeks and half
        // the term.
        assertEquals("Week 20: 50%", view(id).contentDescription)
        // A widget placed with no size options is drawn at 110 × 110.
        assertEquals(110, bitmap(id).width)
        assertEquals(110, bitmap(id).height)
    }

    @Test
    fun upNextWidgetDrawsEachSizeWithTheNextEvent() {
        val id = place(UpNextWidgetProvider::class.java)
        // The blood test lies in the past and is skipped, and the check-up comes later, so the
        // ultrasound two days ahead is the next event at every size and the tap opens its deep
        // link.
        updateWidget("appointments", appointments("Blood test" to -2L, "Ultrasound" to 2L, "Check-up" to 30L))

        // The small square, a wide and a large size; each bitmap must come out at exactly the
        // requested size.
        for ((width, height) in listOf(110 to 110, 300 to 150, 300 to 300)) {
            resize(id, width, height)
            assertEquals(width, bitmap(id).width)
            assertEquals(height, bitmap(id).height)
            assertEquals("Up next. Ultrasound.", view(id).contentDescription)
        }
        assertEquals("ovladpayi:///event/Ultrasound", tap(id)?.dataString)
    }

    @Test
    fun calendarWidgetDrawsCompactAndFullMonth() {
        val id = place(AppointmentCalendarWidgetProvider::class.java)
        updateWidget("appointments", appointments("Ultrasound" to 0L))

        // Compact month at 110 and full month at 300, both square; the description stays the same
        // at every size.
        for (size in listOf(110, 300)) {
            resize(id, size, size)
            assertEquals(size, bitmap(id).width)
            assertEquals("Appointment calendar", view(id).contentDescription)
        }
        // Too low for the today card under the month: the compact month's white card fills it.
        resize(id, 250, 260)
        // A red channel above 250 means a near-white pixel, at the point that the comment above
        // places inside the compact month's card.
        assertTrue(Color.red(bitmap(id).getPixel(110, 185)) > 250)
        // The calendar's tap opens its own action link rather than the deep link of an event.
        assertEquals("ovladpayi:///widget?action=calendar", tap(id)?.dataString)
    }

    @Test
    fun clinicCardWidgetDrawsPhotoFrontQrBackAndSignInFace() {
        val id = place(ClinicCardWidgetProvider::class.java)
        // With no payload stored the card shows its signed-out face, and a tap on that face opens
        // the login link.
        assertEquals("Sign in to use your clinic card.", view(id).contentDescription)
        assertEquals("ovladpayi:///login", tap(id)?.dataString)

        // Solid red avatar and solid blue QR images let a single pixel tell the two faces apart.
        updateWidget("clinic_card", clinicCard(avatar = imageFile(Color.RED), qr = imageFile(Color.BLUE)))
        assertEquals("Clinic card of Aysel", view(id).contentDescription)
        assertEquals(Color.RED, bitmap(id).getPixel(43, 71))

        // Flips the stored face directly; the following update redraws with the back face, where
        // the QR image covers the checked point.
        ClinicWidgetStore.toggleCardFace(app, id)
        updateWidget("clinic_card", clinicCard(avatar = imageFile(Color.RED), qr = imageFile(Color.BLUE)))
        assertEquals(Color.BLUE, bitmap(id).getPixel(125, 64))
    }

    @Test
    fun tapFlipsAReadyClinicCardAndOpensTheDeepLinkOfOthers() {
        val card = place(ClinicCardWidgetProvider::class.java)
        updateWidget("clinic_card", clinicCard())
        val front = bitmap(card)

        // A ready card's tap is a flip broadcast, not an activity: onReceive toggles the stored
        // face and redraws, so the face reads true and the bitmap differs from the front.
        assertNull(tap(card))
        assertTrue(ClinicWidgetStore.cardFace(app, card))
        assertFalse(front.sameAs(bitmap(card)))

        val pregnancy = place(PregnancyProcessWidgetProvider::class.java)
        // A pregnancy widget with no stored payload opens the login link through an ACTION_VIEW
        // intent restricted to the app's own package.
        val opened = tap(pregnancy)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(app.packageName, opened.`package`)
        assertEquals("ovladpayi:///login", opened.dataString)
    }

    @Test
    fun placedWidgetIsDrawnFromTheStoredPayloadOrSignedOutDefaults() {
        // The payload is saved straight to the store before the widget exists, so placing the
        // widget alone has to draw from it.
        ClinicWidgetStore.save(app, "pregnancy", pregnancy(dueInDays = 140))

        val pregnancy = place(PregnancyProcessWidgetProvider::class.java)
        val upNext = place(UpNextWidgetProvider::class.java)

        assertEquals("Week 20: 50%", view(pregnancy).contentDescription)
        // Up next has no stored payload and falls back to the signed-out default description.
        assertEquals("Open Övlad Payı", view(upNext).contentDescription)
    }

    @Test
    fun resizedWidgetIsDrawnAgainAtTheNewSize() {
        val id = place(ClinicCardWidgetProvider::class.java)
        // A clinic card placed with no size options is drawn 250 wide.
        assertEquals(250, bitmap(id).width)

        resize(id, 320, 180)

        assertEquals(320, bitmap(id).width)
        assertEquals(180, bitmap(id).height)
    }

    @Test
    fun removedWidgetLosesItsCardFaceButNotThePayload() {
        val id = place(ClinicCardWidgetProvider::class.java)
        updateWidget("clinic_card", clinicCard())
        // Flips the face to true first, so that its reset by the deletion below can be seen.
        tap(id)

        // Sends the deleted broadcast straight to the provider, which reaches onDeleted and so
        // ClinicWidgetStore.removeWidget for this id.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(ComponentName(app, ClinicCardWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        ShadowLooper.idleMainLooper()

        assertFalse(ClinicWidgetStore.cardFace(app, id))
        // The stored clinic card payload stays exactly the string that was saved.
        assertEquals(clinicCard(), ClinicWidgetStore.payload(app, "clinic_card"))
    }

    private fun imageFile(color: Int): String {
        // Writes an 8 × 8 single-colour PNG to a temp file that is removed when the JVM exits, and
        // returns its absolute path for use as avatarUri or qrUri.
        val file = File.createTempFile("widget", ".png")
        file.deleteOnExit()
        val image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    companion object {
        /** Events named by title, each starting that many days from now. */
        fun appointments(vararg events: Pair<String, Long>, status: String = "ready"): String = JSONObject()
            .put("status", status)
            .put("locale", "en")
            .put("timeZone", "Asia/Baku")
            .put("events", JSONArray(events.map { (title, days) ->
                JSONObject()
                    .put("id", title)
                    .put("title", title)
                    .put("startIso", Instant.now().plus(days, ChronoUnit.DAYS).plusSeconds(60).toString())
                    .put("deepLink", "ovladpayi:///event/$title")
            }))
            .toString()

        /**
         * dueDate is today in the Baku zone, which clinicTimezone also names, plus dueInDays;
         * templates and week labels hold one entry for each week from 0 to 42, and {progress} is
         * filled in to give texts such as "Week 20: 50%".
         */
        fun pregnancy(dueInDays: Long, locale: String = "az"): String = JSONObject()
            .put("status", "ready")
            .put("snapshotVersion", 2)
            .put("eligible", true)
            .put("ready", true)
            .put("locale", locale)
            .put("clinicTimezone", "Asia/Baku")
            .put("dueDate", LocalDate.now(ZoneId.of("Asia/Baku")).plusDays(dueInDays).toString())
            .put("accessibilityTemplates", JSONArray((0..42).map { "Week $it: {progress}" }))
            .put("weekLabels", JSONArray((0..42).map { "Week $it" }))
            .toString()

        /**
         * A ready card whose accessibilityLabel is what the card tests expect as the drawn
         * widget's content description.
         */
        fun clinicCard(avatar: String = "", qr: String = ""): String = JSONObject()
            .put("status", "ready")
            .put("holderName", "Aysel")
            .put("initials", "AM")
            .put("identifier", "P-1024")
            .put("accessibilityLabel", "Clinic card of Aysel")
            .put("avatarUri", avatar)
            .put("qrUri", qr)
            .toString()
    }
}
