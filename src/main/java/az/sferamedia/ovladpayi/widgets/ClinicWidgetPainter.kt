/*
 * Turns a JSON payload string into a widget bitmap for one of four widget kinds, plus a deep link
 * and a spoken description. render creates a WidgetCanvas sized in dp and dispatches on the kind.
 * Pregnancy and clinic-card payloads are read as raw JSONObjects. Up-next and calendar payloads go
 * through parseAppointments into an AppointmentPayload holding the locale, zone, copy strings and
 * start-sorted events. Each drawer checks a status string first: any status other than "ready"
 * draws a sign-in or unavailable panel, and only ready data can reach the full layout, which is
 * picked from the canvas width and height.
 */
package az.sferamedia.ovladpayi.widgets

import android.content.Context
import android.graphics.Color
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import org.json.JSONObject

object ClinicWidgetPainter {
    /**
     * Creates the canvas before dispatch, so each drawer paints onto it and returns its bitmap
     * inside the result. cardBack is read only for CLINIC_CARD; the other kinds ignore it. A null
     * or unparseable payload is not an error, because each drawer treats it as the logged-out
     * state.
     */
    fun render(
        context: Context,
        kind: ClinicWidgetKind,
        payload: String?,
        widthDp: Int,
        heightDp: Int,
        cardBack: Boolean,
    ): ClinicWidgetRenderResult {
        val canvas = WidgetCanvas(context, widthDp.toFloat(), heightDp.toFloat())
        return when (kind) {
            ClinicWidgetKind.PREGNANCY -> drawPregnancy(canvas, payload)
            ClinicWidgetKind.UP_NEXT -> drawUpNext(canvas, parseAppointments(payload))
            ClinicWidgetKind.CALENDAR -> drawCalendar(canvas, parseAppointments(payload))
            ClinicWidgetKind.CLINIC_CARD -> drawClinicCard(canvas, payload, cardBack)
        }
    }

    /**
     * week stays in 1..42, and percent is 0..100 rounded to one decimal. label is the
     * locale-formatted percent followed by a % sign; it is shown on screen and also substituted
     * into the accessibility template.
     */
    private data class PregnancyProgress(val week: Int, val percent: Float, val label: String)

    private fun drawPregnancy(surface: WidgetCanvas, raw: String?): ClinicWidgetRenderResult {
        /**
         * A malformed payload becomes null instead of throwing. status then defaults to
         * logged_out, so the sign-in panel is drawn.
         */
        val data = runCatching { raw?.let(::JSONObject) }.getOrNull()
        val status = data?.optString("status")?.takeIf(String::isNotBlank) ?: "logged_out"
        val progress = if (status == "ready") pregnancyProgress(data) else null
        val title = data.string("title", localFallback("Pregnancy progress", "Hamiləlik gedişi"))
        val message = when {
            // A ready status whose progress cannot be computed (wrong snapshot version, not
            // eligible or not ready, bad date or zone) shows the action label instead of the
            // sign-in message.
            status == "ready" && progress == null -> data.string("actionLabel", "Open Övlad Payı")
            else -> data.string("message", localFallback("Sign in to use this widget.", "Vidcətdən istifadə etmək üçün daxil olun."))
        }
        val deepLink = data.string("deepLink", "ovladpayi:///login")
        val description = progress?.let {
            // The template is picked by week number, so element 14 serves week 14, and {progress}
            // is replaced with the label. A missing index gives an empty string, which fails the
            // blank check and falls back to "title. message".
            val template = data?.optJSONArray("accessibilityTemplates")?.optString(it.week)
            template?.replace("{progress}", it.label)?.takeIf(String::isNotBlank) ?: "$title. $message"
        } ?: "$title. $message"

        surface.brandBackground()
        surface.brandHeader(14f, 13f, true)
        if (progress != null) {
            surface.text(
                data.string("progressTitle", title).uppercase(surface.locale),
                14f,
                57f,
                8.4f,
                Color.rgb(220, 247, 248),
                bold = true,
                letterSpacing = 0.7f,
                maxWidth = surface.width - 28f,
            )
            surface.text(progress.label, 14f, 88f, 29f, WidgetColors.white, bold = true, maxWidth = surface.width - 28f)
            surface.roundRect(14f, 99f, surface.width - 14f, 106f, 4f, Color.argb(50, 255, 255, 255))
            // The bar spans the width minus 14 on each side. On a 160-wide canvas the track is
            // 132, so 35.7% fills about 47.1. The 9 floor keeps a visible rounded stub at 0%.
            val fillWidth = ((surface.width - 28f) * progress.percent / 100f).coerceAtLeast(9f)
            surface.roundRect(14f, 99f, 14f + fillWidth, 106f, 4f, WidgetColors.gold)
            surface.glassPill(14f, surface.height - 34f, surface.width - 14f, surface.height - 10f)
            surface.calendarGlyph(23f, surface.height - 27f, 10f, WidgetColors.white)
            surface.text(
                data?.optJSONArray("weekLabels")?.optString(progress.week).orEmpty(),
                40f,
                surface.height - 17f,
                10.5f,
                WidgetColors.white,
                bold = true,
                maxWidth = surface.width - 54f,
            )
        } else {
            // Reached for any non-ready status and also for a ready status with no computable
            // progress; statusGlyph draws the icon for the status string.
            surface.statusGlyph(14f, 54f, status)
            surface.multilineText(
                message,
                14f,
                83f,
                surface.width - 28f,
                14f,
                3,
                WidgetColors.white,
                bold = true,
            )
            surface.text(
                data.string("actionLabel", localFallback("Open app", "Tətbiqi aç")),
                14f,
                surface.height - 13f,
                9.5f,
                Color.rgb(224, 249, 249),
                bold = true,
                maxWidth = surface.width - 28f,
            )
        }
        return ClinicWidgetRenderResult(surface.bitmap, deepLink, description)
    }

    private fun pregnancyProgress(data: JSONObject?): PregnancyProgress? {
        return runCatching {
            // This return null leaves pregnancyProgress directly from inside the inline
            // runCatching lambda. A missing dueDate or clinicTimezone, or an unparseable date or
            // zone ID, throws inside runCatching and also ends as null.
            if (data == null || data.optInt("snapshotVersion") != 2 || !data.optBoolean("eligible") || !data.optBoolean("ready")) return null
            val due = LocalDate.parse(data.getString("dueDate"))
            val today = LocalDate.now(ZoneId.of(data.getString("clinicTimezone")))
            val totalDays = 280L
            // Days are counted from a start date 280 days before the due date, in the clinic's
            // zone. If today is 100 days after that start, elapsed is 100 and week is 14. Before
            // the start, elapsed clamps to 0 and week is raised to 1. From 14 days past due
            // onward, elapsed stays at 294 and week stays at 42.
            val elapsed = ChronoUnit.DAYS.between(due.minusDays(totalDays), today).coerceIn(0L, 294L)
            val week = (elapsed / 7).toInt().coerceIn(1, 42)
            // 100 elapsed days give 100 / 280 * 100 = 35.714…, which rounds to 357 tenths, so
            // 35.7. Past 280 days the min caps the value at 100.
            val percent = min(100.0, elapsed.toDouble() / totalDays * 100.0).let { (round(it * 10) / 10).toFloat() }
            // The number locale comes from the payload's locale tag, defaulting to "az", and at
            // most one fraction digit is printed.
            val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag(data.optString("locale", "az"))).apply { maximumFractionDigits = 1 }
            PregnancyProgress(week, percent, formatter.format(percent) + "%")
        }.getOrNull()
    }

    private fun drawUpNext(surface: WidgetCanvas, data: AppointmentPayload): ClinicWidgetRenderResult {
        surface.brandBackground()
        val now = ZonedDateTime.now(data.zone)
        // Events arrive sorted by start, so the first kept event is the next appointment. One that
        // starts exactly now still counts, because only starts strictly before now are dropped.
        val upcoming = data.events.filter { !it.start.isBefore(now.toInstant()) }.take(8)
        val copy = data.copy
        val deepLink = upcoming.firstOrNull()?.deepLink
            ?: "ovladpayi:///widget?action=appointments"
        // bodyText is also the accessibility description returned with the bitmap, for every
        // status.
        val bodyText = when (data.status) {
            "ready" -> "${copy.string("upNext", "Up next")}. ${upcoming.firstOrNull()?.title ?: copy.string("noUpcoming", "No upcoming appointments")}."
            "logged_out" -> copy.string("signIn", "Open Övlad Payı")
            else -> copy.string("unavailable", "Open Övlad Payı")
        }
        if (data.status != "ready") {
            surface.brandHeader(15f, 14f)
            surface.statusGlyph(15f, 63f, data.status)
            surface.multilineText(bodyText, 15f, 96f, surface.width - 30f, 15f, 3, WidgetColors.white, bold = true)
            surface.text(copy.string("openAppointments", "Open appointments"), 15f, surface.height - 14f, 10f, Color.rgb(225, 249, 249), bold = true, maxWidth = surface.width - 30f)
            // The not-ready panel returns a fixed link: the login link when logged out and the
            // appointments link for any other status. Per-event links are not used here.
            return ClinicWidgetRenderResult(
                surface.bitmap,
                if (data.status == "logged_out") "ovladpayi:///login" else "ovladpayi:///widget?action=appointments",
                bodyText,
            )
        }
        when {
            // The width is tested first. A 180×330 canvas uses the small layout, 330×160 the wide
            // one, and 330×330 the large one.
            surface.width < 220f -> drawUpNextSmall(surface, data, now, upcoming)
            surface.height < 220f -> drawUpNextWide(surface, data, now, upcoming)
            else -> drawUpNextLarge(surface, data, now, upcoming)
        }
        return ClinicWidgetRenderResult(surface.bitmap, deepLink, bodyText)
    }

    private fun drawUpNextSmall(surface: WidgetCanvas, data: AppointmentPayload, now: ZonedDateTime, upcoming: List<AppointmentEvent>) {
        val first = upcoming.firstOrNull()
        // The weekday name and the date number sit at the top. The up-next block is placed
        // relative to the bottom edge, so it stays in place as the height changes.
        surface.text(now.dayOfWeek.getDisplayName(TextStyle.FULL, data.locale).uppercase(data.locale), 14f, 22f, 8.5f, Color.rgb(220, 247, 248), bold = true, letterSpacing = 0.7f, maxWidth = surface.width - 28f)
        surface.text(now.dayOfMonth.toString(), 14f, 57f, 34f, WidgetColors.white, bold = true)
        surface.calendarGlyph(surface.width - 39f, 17f, 24f, WidgetColors.white)
        surface.text(data.copy.string("upNext", "Up next").uppercase(data.locale), 14f, surface.height - 67f, 8.2f, WidgetColors.gold, bold = true, letterSpacing = 0.6f, maxWidth = surface.width - 28f)
        if (first != null) {
            val start = first.start.atZone(data.zone)
            // The time is clipped to 52 wide, so the short date can start at x 68 without
            // overlapping it.
            surface.text(timeLabel(start), 14f, surface.height - 45f, 15f, WidgetColors.white, bold = true, maxWidth = 52f)
            surface.text(shortDate(start, data.locale), 68f, surface.height - 45f, 8.5f, Color.rgb(220, 247, 248), bold = true, maxWidth = surface.width - 82f)
            surface.multilineText(first.title, 14f, surface.height - 25f, surface.width - 28f, 11.5f, 2, WidgetColors.white, bold = true)
        } else {
            surface.multilineText(data.copy.string("noUpcoming", "No upcoming appointments"), 14f, surface.height - 43f, surface.width - 28f, 11.5f, 2, WidgetColors.white, bold = true)
        }
    }

    private fun drawUpNextWide(surface: WidgetCanvas, data: AppointmentPayload, now: ZonedDateTime, upcoming: List<AppointmentEvent>) {
        // The left pane is 39% of the width but never under 118. At width 330 the divider sits at
        // 128.7, and at width 250 it sits at 118.
        val split = max(118f, surface.width * 0.39f)
        surface.brandHeader(14f, 13f, true)
        surface.text(
            now.dayOfWeek.getDisplayName(TextStyle.FULL, data.locale).uppercase(data.locale),
            14f,
            67f,
            8f,
            Color.rgb(220, 247, 248),
            bold = true,
            letterSpacing = 0.6f,
            maxWidth = split - 28f,
        )
        surface.text(now.dayOfMonth.toString(), 14f, 101f, 32f, WidgetColors.white, bold = true)
        val first = upcoming.firstOrNull()
        if (first != null) {
            val start = first.start.atZone(data.zone)
            surface.text(data.copy.string("upNext", "Up next"), 14f, 121f, 8.5f, WidgetColors.gold, bold = true, maxWidth = split - 28f)
            surface.text("${timeLabel(start)} · ${shortDate(start, data.locale)}", 14f, 137f, 10.5f, WidgetColors.white, bold = true, maxWidth = split - 28f)
            surface.text(first.title, 14f, 153f, 8.8f, Color.rgb(225, 249, 249), bold = true, maxWidth = split - 28f)
        } else {
            surface.multilineText(data.copy.string("noUpcoming", "No upcoming appointments"), 14f, 123f, split - 28f, 10.5f, 2, WidgetColors.white, bold = true)
        }
        surface.line(split, 14f, split, surface.height - 14f, Color.argb(62, 255, 255, 255), 1f)
        val left = split + 14f
        surface.text(data.copy.string("upcoming", "Upcoming"), left, 28f, 11f, WidgetColors.white, bold = true, maxWidth = surface.width - left - 14f)
        // The first upcoming event is already shown in the left pane. The right column lists the
        // next three at most, with rows at y 52, 88 and 124.
        val remaining = upcoming.drop(1).take(3)
        if (remaining.isEmpty()) {
            surface.multilineText(data.copy.string("noUpcoming", "No upcoming appointments"), left, 58f, surface.width - left - 14f, 10f, 2, Color.rgb(225, 249, 249), bold = true)
        } else {
            remaining.forEachIndexed { index, event ->
                val y = 52f + index * 36f
                val start = event.start.atZone(data.zone)
                surface.text(timeLabel(start), left, y, 10f, WidgetColors.gold, bold = true, maxWidth = 42f)
                surface.text(shortDate(start, data.locale), left, y + 12f, 7.5f, Color.rgb(220, 247, 248), bold = true, maxWidth = 44f)
                surface.text(event.title, left + 52f, y, 9.6f, WidgetColors.white, bold = true, maxWidth = surface.width - left - 66f)
                // The second line shows the person; if the person is missing or blank it shows the
                // room, and if that is missing too it is empty.
                surface.text(event.person?.takeIf(String::isNotBlank) ?: event.room.orEmpty(), left + 52f, y + 13f, 7.8f, Color.rgb(220, 247, 248), maxWidth = surface.width - left - 66f)
            }
        }
    }

    private fun drawUpNextLarge(surface: WidgetCanvas, data: AppointmentPayload, now: ZonedDateTime, upcoming: List<AppointmentEvent>) {
        surface.brandHeader(16f, 15f)
        val dateText = now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", data.locale))
        surface.glassPill(surface.width - 122f, 15f, surface.width - 16f, 43f)
        surface.text(dateText, surface.width - 114f, 33f, 8.5f, WidgetColors.white, bold = true, maxWidth = 90f)
        surface.text(data.copy.string("upNext", "Up next").uppercase(data.locale), 16f, 70f, 9f, WidgetColors.gold, bold = true, letterSpacing = 0.7f, maxWidth = surface.width - 32f)
        surface.text(data.copy.string("upcoming", "Upcoming appointments"), 16f, 94f, 20f, WidgetColors.white, bold = true, maxWidth = surface.width - 32f)
        if (upcoming.isEmpty()) {
            surface.multilineText(data.copy.string("noUpcoming", "No upcoming appointments"), 16f, 126f, surface.width - 32f, 12f, 2, WidgetColors.white, bold = true)
            return
        }
        // Rows share the height below y 112 among up to five events, clamped to 35..48. At height
        // 330 with 2 events, 218 / 2 = 109 becomes 48. With 5 events it is 43.6. At height 250
        // with 5 events, 27.6 is raised to 35. upcoming is not empty here, so the divisor is at
        // least 1.
        val rowHeight = min(48f, max(35f, (surface.height - 112f) / min(5, upcoming.size)))
        upcoming.take(5).forEachIndexed { index, event ->
            val top = 108f + index * rowHeight
            // Each card is rowHeight minus 5 tall, which leaves a 5-unit gap before the next row
            // at top + rowHeight.
            surface.glassCard(16f, top, surface.width - 16f, top + rowHeight - 5f, 12f)
            val start = event.start.atZone(data.zone)
            surface.text(timeLabel(start), 27f, top + 20f, 11f, WidgetColors.gold, bold = true, maxWidth = 46f)
            surface.text(shortDate(start, data.locale), 27f, top + 32f, 7.5f, Color.rgb(220, 247, 248), bold = true, maxWidth = 48f)
            surface.text(event.title, 84f, top + 20f, 10.5f, WidgetColors.white, bold = true, maxWidth = surface.width - 112f)
            surface.text(event.person?.takeIf(String::isNotBlank) ?: event.room.orEmpty(), 84f, top + 34f, 8.2f, Color.rgb(220, 247, 248), maxWidth = surface.width - 112f)
        }
    }

    private fun drawCalendar(surface: WidgetCanvas, data: AppointmentPayload): ClinicWidgetRenderResult {
        val now = ZonedDateTime.now(data.zone)
        val copy = data.copy
        // The message is both the text of the not-ready panel and the accessibility description;
        // for ready data it is the calendar title.
        val message = if (data.status == "ready") {
            copy.string("calendar", "Appointment calendar")
        } else {
            copy.string(if (data.status == "logged_out") "signIn" else "unavailable", "Open Övlad Payı")
        }
        // The link depends only on whether the status is logged_out; the ready and unavailable
        // states share the calendar link.
        val deepLink = if (data.status == "logged_out") "ovladpayi:///login" else "ovladpayi:///widget?action=calendar"
        if (data.status != "ready") {
            surface.brandBackground()
            surface.brandHeader(15f, 14f)
            surface.statusGlyph(15f, 64f, data.status)
            surface.multilineText(message, 15f, 98f, surface.width - 30f, 15f, 3, WidgetColors.white, bold = true)
            surface.text(copy.string("openCalendar", "Open calendar"), 15f, surface.height - 14f, 10f, Color.rgb(225, 249, 249), bold = true, maxWidth = surface.width - 30f)
            return ClinicWidgetRenderResult(surface.bitmap, deepLink, message)
        }
        surface.softBackground()
        if (surface.height < 290f || surface.width < 220f) {
            // The compact month fills the whole widget when the width is under 220, or the height
            // is under 290, where the today card (at 225 or lower) has no room for its content. Then
            // no today list is drawn.
            drawCalendarMonth(surface, data, now, 9f, 10f, surface.width - 9f, surface.height - 10f, compact = true)
        } else {
            surface.text(copy.string("calendar", "Appointment calendar").uppercase(data.locale), 14f, 17f, 8f, WidgetColors.pink, bold = true, letterSpacing = 0.7f, maxWidth = surface.width - 28f)
            // The month card takes 58% of the height but ends no higher than 176. At height 340 it
            // ends at 197.2, and the today card then starts 49 lower, at 246.2.
            val monthBottom = max(176f, surface.height * 0.58f)
            drawCalendarMonth(surface, data, now, 13f, 21f, surface.width - 13f, monthBottom, compact = false)
            // This compares calendar dates in the payload zone and does not compare against now,
            // so events from earlier today are listed too. It shows the first three by start time.
            val todayEvents = data.events.filter { it.start.atZone(data.zone).toLocalDate() == now.toLocalDate() }.take(3)
            surface.text(copy.string("today", "Today").uppercase(data.locale), 14f, monthBottom + 18f, 8f, WidgetColors.teal, bold = true, letterSpacing = 0.7f, maxWidth = surface.width - 28f)
            surface.text(now.format(DateTimeFormatter.ofPattern("d MMMM, EEEE", data.locale)), 14f, monthBottom + 38f, 13f, WidgetColors.ink, bold = true, maxWidth = surface.width - 28f)
            val cardTop = monthBottom + 49f
            surface.whiteCard(13f, cardTop, surface.width - 13f, surface.height - 13f, 15f)
            if (todayEvents.isEmpty()) {
                surface.calendarGlyph(28f, cardTop + 20f, 25f, WidgetColors.teal)
                surface.text(copy.string("noToday", "No appointments today"), 64f, cardTop + 38f, 11f, WidgetColors.ink, bold = true, maxWidth = surface.width - 80f)
            } else {
                // The space inside the card is split among the day's events, capped at 39 per row.
                // At height 340, 340 − 246.2 − 14 = 79.8, so 3 events get 26.6 each.
                val rowHeight = min(39f, (surface.height - cardTop - 14f) / todayEvents.size)
                todayEvents.forEachIndexed { index, event ->
                    val top = cardTop + 10f + index * rowHeight
                    val start = event.start.atZone(data.zone)
                    surface.roundRect(24f, top, 58f, top + 25f, 9f, Color.argb(30, 7, 156, 174))
                    surface.text(timeLabel(start), 29f, top + 17f, 9f, WidgetColors.teal, bold = true, maxWidth = 25f)
                    surface.text(event.title, 70f, top + 13f, 10f, WidgetColors.ink, bold = true, maxWidth = surface.width - 92f)
                    surface.text(event.person?.takeIf(String::isNotBlank) ?: event.room.orEmpty(), 70f, top + 25f, 7.8f, WidgetColors.muted, maxWidth = surface.width - 92f)
                }
            }
        }
        return ClinicWidgetRenderResult(surface.bitmap, deepLink, message)
    }

    private fun drawCalendarMonth(surface: WidgetCanvas, data: AppointmentPayload, now: ZonedDateTime, left: Float, top: Float, right: Float, bottom: Float, compact: Boolean) {
        surface.whiteCard(left, top, right, bottom, if (compact) 20f else 16f)
        val padding = if (compact) 11f else 14f
        val contentLeft = left + padding
        val contentRight = right - padding
        surface.text(now.month.getDisplayName(TextStyle.FULL, data.locale) + " " + now.year, contentLeft, top + 22f, if (compact) 14f else 15f, WidgetColors.ink, bold = true, maxWidth = contentRight - contentLeft - 62f)
        surface.dot(contentRight - 54f, top + 16f, 3f, WidgetColors.pink)
        surface.text(data.copy.string("upcoming", "Appointments"), contentRight - 47f, top + 19f, 6.8f, WidgetColors.muted, bold = true, maxWidth = 47f)
        val gridTop = top + 42f
        val cellWidth = (contentRight - contentLeft) / 7f
        // The grid always has six rows. For a compact 180×180 widget, top 10 and bottom 170 give
        // gridTop 52 and 170 − 8 − 52 − 13 = 97, so each row is about 16.2. The 42 floor keeps
        // rows at least 7 tall.
        val cellHeight = max(42f, bottom - 8f - gridTop - 13f) / 6f
        // 2024-01-01 is a Monday, so this yields Monday..Sunday labels.
        val weekdays = (0 until 7).map { LocalDate.of(2024, 1, 1).plusDays(it.toLong()).dayOfWeek.getDisplayName(TextStyle.NARROW, data.locale) }
        weekdays.forEachIndexed { index, day ->
            surface.centerText(day, contentLeft + (index + .5f) * cellWidth, gridTop, 7.3f, if (index >= 5) WidgetColors.pink else WidgetColors.muted, bold = true)
        }
        val firstOfMonth = now.toLocalDate().withDayOfMonth(1)
        // The grid starts on the Monday on or before the 1st. If the month starts on a Wednesday
        // (value 3), it steps back 2 days; if it starts on a Monday, it does not move.
        val firstCell = firstOfMonth.minusDays((firstOfMonth.dayOfWeek.value - 1).toLong())
        val eventsByDay = data.events.groupingBy { it.start.atZone(data.zone).toLocalDate() }.eachCount()
        // 42 cells are six full weeks. That covers any month, since at most 6 leading days plus 31
        // days fill 37 cells. The extra cells show neighbouring-month dates.
        repeat(42) { offset ->
            val day = firstCell.plusDays(offset.toLong())
            val column = offset % 7
            val row = offset / 7
            val centerX = contentLeft + (column + .5f) * cellWidth
            val centerY = gridTop + 12f + (row + .55f) * cellHeight
            val inMonth = day.month == now.month
            val isToday = day == now.toLocalDate()
            val hasEvents = (eventsByDay[day] ?: 0) > 0
            // Today gets a gold disc of radius at most 10 behind its number. Other in-month days
            // with events get a small pink dot below the number, so today never shows the event
            // dot.
            if (isToday) surface.dot(centerX, centerY - 3f, min(10f, cellHeight * .42f), WidgetColors.gold)
            else if (hasEvents && inMonth) surface.dot(centerX, centerY + 5.3f, 1.8f, WidgetColors.pink)
            // Weekend columns 5 and 6 (Saturday and Sunday) are pink only inside the month. Dates
            // from other months are greyed, and today keeps the ink colour over its disc.
            val color = when {
                isToday -> WidgetColors.ink
                !inMonth -> Color.rgb(210, 222, 222)
                column >= 5 -> WidgetColors.pink
                else -> WidgetColors.ink
            }
            surface.centerText(day.dayOfMonth.toString(), centerX, centerY, if (compact) 7.7f else 8.4f, color, bold = isToday || hasEvents)
        }
    }

    private fun drawClinicCard(surface: WidgetCanvas, raw: String?, back: Boolean): ClinicWidgetRenderResult {
        val data = runCatching { raw?.let(::JSONObject) }.getOrNull()
        val status = data?.optString("status")?.takeIf(String::isNotBlank) ?: "logged_out"
        // The payload's loginDeepLink overrides the link in both states. Without it, a ready card
        // opens the app root and any other status opens login.
        val deepLink = data.string("loginDeepLink", if (status == "ready") "ovladpayi:///" else "ovladpayi:///login")
        // The label is chosen in order: accessibilityLabel, then message, then a device-language
        // default. Blank values count as missing at each step.
        val accessibilityLabel = data.string("accessibilityLabel", data.string("message", localFallback("Sign in to use your clinic card.", "Klinika kartı üçün daxil olun.")))
        surface.cardBackground()
        if (status != "ready") {
            surface.cardHeader(14f, 12f, data.string("brandName", "Övlad Payı"), data.string("cardTitle", localFallback("Clinic card", "Klinika kartı")))
            surface.cardGlyph(18f, 57f, 40f)
            // The headline prefers message and falls back to the already-resolved accessibility
            // label.
            surface.text(data.string("message", accessibilityLabel), 72f, 68f, 14f, WidgetColors.white, bold = true, maxWidth = surface.width - 88f)
            surface.multilineText(data.string("actionLabel", localFallback("Open Övlad Payı", "Övlad Payını aç")), 72f, 90f, surface.width - 88f, 9f, 2, Color.rgb(230, 249, 249), bold = true)
            return ClinicWidgetRenderResult(surface.bitmap, deepLink, accessibilityLabel)
        }
        surface.cardHeader(14f, 11f, data.string("brandName", "Övlad Payı"), data.string("cardTitle", localFallback("Clinic card", "Klinika kartı")))
        if (back) drawClinicCardBack(surface, data) else drawClinicCardFront(surface, data)
        // Only a ready card is marked as flippable. The not-ready branch returns without that flag.
        return ClinicWidgetRenderResult(surface.bitmap, deepLink, accessibilityLabel, canFlip = true)
    }

    private fun drawClinicCardFront(surface: WidgetCanvas, data: JSONObject?) {
        // The photo square is sized to the height left below the header, between 52 and 72. Height
        // 110 gives 56, and height 90 gives 36, which is raised to 52.
        val photoSize = min(72f, surface.height - 43f - 11f).coerceAtLeast(52f)
        val left = 15f
        val top = 43f
        val right = left + photoSize
        val bottom = top + photoSize
        // roundedImage reports whether it drew an image. When it did not, a translucent square
        // with the initials takes its place, and the outline is drawn over either one.
        val imageDrawn = surface.roundedImage(data.string("avatarUri", ""), left, top, right, bottom, 13f)
        if (!imageDrawn) {
            surface.roundRect(left, top, right, bottom, 13f, Color.argb(52, 255, 255, 255))
            surface.centerText(data.string("initials", "—"), left + photoSize / 2f, top + photoSize / 2f + 5f, 17f, WidgetColors.white, bold = true)
        }
        surface.strokeRoundRect(left, top, right, bottom, 13f, Color.argb(175, 255, 255, 255), 1.2f)
        val textLeft = right + 12f
        val textWidth = surface.width - textLeft - 14f
        // The text area below y 43 is split into three field bands of at least 17. Height 150
        // gives (150 − 52) / 3 ≈ 32.7, so the second label sits near y 82.7 and the third near y
        // 112.3.
        val fieldHeight = max(17f, (surface.height - top - 9f) / 3f)
        surface.text(data.string("holderLabel", localFallback("Card holder", "Kart sahibi")).uppercase(surface.locale), textLeft, 51f, 6.5f, Color.rgb(218, 246, 247), bold = true, letterSpacing = 0.65f, maxWidth = textWidth)
        surface.text(data.string("holderName", "—"), textLeft, 65f, 13.5f, WidgetColors.white, bold = true, maxWidth = textWidth)
        surface.text(data.string("identifierLabel", localFallback("Patient ID", "Pasiyent ID")).uppercase(surface.locale), textLeft, top + fieldHeight + 7f, 6.3f, Color.rgb(218, 246, 247), bold = true, letterSpacing = 0.6f, maxWidth = textWidth)
        surface.text(data.string("identifier", "—"), textLeft, top + fieldHeight + 19f, 10.5f, WidgetColors.white, bold = true, maxWidth = textWidth)
        surface.text(data.string("detailLabel", localFallback("Blood group", "Qan qrupu")).uppercase(surface.locale), textLeft, top + fieldHeight * 2f + 4f, 6.1f, Color.rgb(218, 246, 247), bold = true, letterSpacing = 0.55f, maxWidth = textWidth * .7f)
        surface.text(data.string("detailValue", "—"), textLeft, top + fieldHeight * 2f + 16f, 10.5f, WidgetColors.white, bold = true, maxWidth = textWidth)
    }

    private fun drawClinicCardBack(surface: WidgetCanvas, data: JSONObject?) {
        // The QR square is sized to the height between the header and the identifier lines,
        // between 48 and 75. Height 130 gives 69. It is then centred horizontally.
        val size = min(75f, surface.height - 38f - 23f).coerceAtLeast(48f)
        val left = (surface.width - size) / 2f
        val top = 40f
        val right = left + size
        val bottom = top + size
        // A white frame 4 units wider on each side is painted first, so the QR image or
        // placeholder sits on white.
        surface.roundRect(left - 4f, top - 4f, right + 4f, bottom + 4f, 10f, WidgetColors.white)
        val drawn = surface.roundedImage(data.string("qrUri", ""), left, top, right, bottom, 4f)
        if (!drawn) surface.qrPlaceholder(left, top, size)
        surface.centerText(data.string("identifierLabel", localFallback("Patient ID", "Pasiyent ID")).uppercase(surface.locale), surface.width / 2f, surface.height - 15f, 6.2f, Color.rgb(218, 246, 247), bold = true, letterSpacing = .55f)
        surface.centerText(data.string("identifier", "—"), surface.width / 2f, surface.height - 4f, 9.5f, WidgetColors.white, bold = true)
    }

    private fun parseAppointments(raw: String?): AppointmentPayload {
        val data = runCatching { raw?.let(::JSONObject) }.getOrNull()
        // Only ru, tr and az are mapped to regional locales. A missing or blank code counts as az,
        // and any other code uses Locale.UK.
        val localeCode = data?.optString("locale")?.takeIf(String::isNotBlank) ?: "az"
        val locale = when (localeCode) {
            "ru" -> Locale.forLanguageTag("ru-RU")
            "tr" -> Locale.forLanguageTag("tr-TR")
            "az" -> Locale.forLanguageTag("az-Latn-AZ")
            else -> Locale.UK
        }
        // A missing, blank or invalid zone ID falls back to Asia/Baku instead of throwing.
        val zone = runCatching { ZoneId.of(data?.optString("timeZone")?.takeIf(String::isNotBlank) ?: "Asia/Baku") }.getOrDefault(ZoneId.of("Asia/Baku"))
        val events = buildList {
            val array = data?.optJSONArray("events") ?: return@buildList
            for (index in 0 until array.length()) {
                // Entries that are not objects, or whose startIso cannot be parsed, are skipped
                // one by one instead of failing the whole list.
                val item = array.optJSONObject(index) ?: continue
                val start = parseInstant(item.optString("startIso")) ?: continue
                add(
                    AppointmentEvent(
                        id = item.optString("id"),
                        title = item.optString("title").takeIf { it != "null" }.orEmpty(),
                        person = item.optString("person").takeIf { it != "null" },
                        room = item.optString("room").takeIf { it != "null" },
                        start = start,
                        deepLink = item.optString("deepLink", "ovladpayi:///widget?action=appointments"),
                    )
                )
            }
        }.sortedBy { it.start }
        return AppointmentPayload(
            status = data?.optString("status")?.takeIf(String::isNotBlank) ?: "logged_out",
            accountType = data?.optString("accountType")?.takeIf { it.isNotBlank() && it != "null" },
            locale = locale,
            zone = zone,
            copy = data?.optJSONObject("copy") ?: JSONObject(),
            events = events,
        )
    }

    /**
     * The offset form is tried first, so a value ending in Z or +04:00 both work. Instant.parse is
     * the second attempt, and a value neither accepts gives null.
     */
    private fun parseInstant(value: String): Instant? = runCatching { OffsetDateTime.parse(value).toInstant() }
        .recoverCatching { Instant.parse(value) }
        .getOrNull()

    /**
     * Works on a null receiver. A missing key, a blank value or a null object all give the
     * fallback.
     */
    private fun JSONObject?.string(name: String, fallback: String): String {
        return this?.optString(name)?.takeIf(String::isNotBlank) ?: fallback
    }

    /**
     * Always a 24-hour clock, whatever the payload locale.
     */
    private fun timeLabel(value: ZonedDateTime): String = value.format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun shortDate(value: ZonedDateTime, locale: Locale): String = value.format(DateTimeFormatter.ofPattern("d MMM", locale))

    private fun localFallback(english: String, azerbaijani: String): String {
        // This follows the device's default language, not the payload's locale field, so these
        // defaults can differ in language from text the payload supplies.
        return if (Locale.getDefault().language == "az") azerbaijani else english
    }
}
