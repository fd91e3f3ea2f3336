/*
 * Keeps widget data in one private SharedPreferences file: a payload string per kind under
 * "payload_<kind>", and a per-widget flag under "card_back_<id>" for the clinic card's face.
 * Writes use apply, so later reads in the same process see them at once while the disk write
 * finishes in the background.
 */
package az.sferamedia.ovladpayi.widgets

import android.content.Context

internal object ClinicWidgetStore {
    private const val PREFERENCES = "ovlad_payi_clinic_widgets"

    fun save(context: Context, kind: String, payload: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString("payload_$kind", payload)
            .apply()
    }

    fun payload(context: Context, kind: String): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("payload_$kind", null)

    /** true = kartın arxa üzü. Widget başına yaddaşda. */
    fun cardFace(context: Context, appWidgetId: Int): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean("card_back_$appWidgetId", false)

    /**
     * Reads the current face and stores its inverse. A missing key counts as front, so the first
     * toggle returns true (back).
     */
    fun toggleCardFace(context: Context, appWidgetId: Int): Boolean {
        val next = !cardFace(context, appWidgetId)
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("card_back_$appWidgetId", next)
            .apply()
        return next
    }

    /**
     * Only the face flag is removed. Payloads are keyed by kind and shared by all widgets of that
     * kind, so they stay.
     */
    fun removeWidget(context: Context, appWidgetId: Int) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove("card_back_$appWidgetId")
            .apply()
    }
}
