package az.sferamedia.ovladpayi.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Every widget draws through ClinicWidgetUpdater with its own kind: on update, on resize, and on a
 * clinic card's flip broadcast.
 */
open class BaseClinicWidgetProvider(private val kind: ClinicWidgetKind) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id -> ClinicWidgetUpdater.update(context, appWidgetManager, id, kind) }
    }

    /** The launcher resized the widget, so it is drawn again at the new size. */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        ClinicWidgetUpdater.update(context, appWidgetManager, appWidgetId, kind)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == "az.sferamedia.ovladpayi.widgets.FLIP_CARD") {
            val appWidgetId = intent.getIntExtra("clinic_widget_id", AppWidgetManager.INVALID_APPWIDGET_ID)
            ClinicWidgetStore.toggleCardFace(context, appWidgetId)
            ClinicWidgetUpdater.update(context, AppWidgetManager.getInstance(context), appWidgetId, kind)
        }
    }

    /** Only the removed widget's card face goes; the kind's payload stays. */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id -> ClinicWidgetStore.removeWidget(context, id) }
    }
}
