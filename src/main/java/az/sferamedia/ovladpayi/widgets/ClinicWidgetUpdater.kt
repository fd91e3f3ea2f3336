/*
 * Redraws home-screen widgets, each as a single bitmap. updateKind maps a storage key to its
 * widget providers and passes each placed widget id to update. update reads the size from the
 * launcher's options and the saved payload and card face, then draws the bitmap with
 * ClinicWidgetPainter. It sets a tap action that either flips the clinic card by a broadcast to
 * ClinicCardWidgetProvider or opens the app's deep link. Callers must save the payload first,
 * because update reads it from ClinicWidgetStore.
 */
package az.sferamedia.ovladpayi.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.widget.RemoteViews

internal object ClinicWidgetUpdater {
    fun updateKind(context: Context, storageKey: String) {
        val manager = AppWidgetManager.getInstance(context)
        // "appointments" redraws two providers from one save. Any other unmatched key updates
        // nothing.
        when (storageKey) {
            "clinic_card" -> updateComponent(
                context,
                manager,
                ClinicCardWidgetProvider::class.java,
                ClinicWidgetKind.CLINIC_CARD
            )
            "appointments" -> {
                updateComponent(context, manager, UpNextWidgetProvider::class.java, ClinicWidgetKind.UP_NEXT)
                updateComponent(
                    context,
                    manager,
                    AppointmentCalendarWidgetProvider::class.java,
                    ClinicWidgetKind.CALENDAR
                )
            }
            "pregnancy" -> updateComponent(
                context,
                manager,
                PregnancyProcessWidgetProvider::class.java,
                ClinicWidgetKind.PREGNANCY
            )
        }
    }

    private fun updateComponent(
        context: Context,
        manager: AppWidgetManager,
        provider: Class<out AppWidgetProvider>,
        kind: ClinicWidgetKind
    ) {
        // Only ids placed for this provider are returned, so a provider with no widgets does no
        // work.
        manager.getAppWidgetIds(ComponentName(context, provider)).forEach { id ->
            update(context, manager, id, kind)
        }
    }

    fun update(context: Context, manager: AppWidgetManager, appWidgetId: Int, kind: ClinicWidgetKind) {
        val options = manager.getAppWidgetOptions(appWidgetId)
        // In portrait the min width and max height are used, and in landscape the max width and
        // min height. A missing option falls back to the kind's default, and any value below 96 is
        // raised: a reported width of 80 becomes 96.
        val portrait = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        val width = if (portrait) {
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, defaultWidth(kind))
        } else {
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, defaultWidth(kind))
        }.coerceAtLeast(96)
        val height = if (portrait) {
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, defaultHeight(kind))
        } else {
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, defaultHeight(kind))
        }.coerceAtLeast(96)
        val payload = ClinicWidgetStore.payload(context, kind.storageKey)
        // Only the clinic card has a back face, so every other kind always draws its front.
        val backFace =
            kind == ClinicWidgetKind.CLINIC_CARD && ClinicWidgetStore.cardFace(context, appWidgetId)
        val rendered = ClinicWidgetPainter.render(context, kind, payload, width, height, backFace)
        val views = RemoteViews(context.packageName, R.layout.clinic_widget_image).apply {
            setImageViewBitmap(R.id.clinic_widget_image, rendered.bitmap)
            setContentDescription(R.id.clinic_widget_image, rendered.contentDescription)
            // A tap flips the card only when the painter reports canFlip. Every other widget, and
            // a card that cannot flip, opens its deep link.
            setOnClickPendingIntent(
                R.id.clinic_widget_image,
                if (kind == ClinicWidgetKind.CLINIC_CARD && rendered.canFlip) {
                    flipIntent(context, appWidgetId)
                } else {
                    openIntent(context, rendered.deepLink, appWidgetId, kind)
                }
            )
        }
        manager.updateAppWidget(appWidgetId, views)
    }

    private fun defaultWidth(kind: ClinicWidgetKind): Int = when (kind) {
        ClinicWidgetKind.CLINIC_CARD -> 250
        else -> 110
    }

    private fun defaultHeight(kind: ClinicWidgetKind): Int = 110

    private fun openIntent(
        context: Context,
        deepLink: String,
        appWidgetId: Int,
        kind: ClinicWidgetKind
    ): PendingIntent {
        // setPackage limits the link to activities of this app.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
            setPackage(context.packageName)
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
            // reuses an existing instance instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code keeps one PendingIntent per widget and kind, so FLAG_UPDATE_CURRENT
        // does not replace another widget's link. Widget 7 with ordinal 2 gets 72.
        return PendingIntent.getActivity(
            context,
            appWidgetId * 10 + kind.ordinal,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Klinik kartında tap: ön/arxa üzü çevir (broadcast). */
    private fun flipIntent(context: Context, appWidgetId: Int): PendingIntent {
        val intent = Intent(context, ClinicCardWidgetProvider::class.java).apply {
            action = "az.sferamedia.ovladpayi.widgets.FLIP_CARD"
            putExtra("clinic_widget_id", appWidgetId)
        }
        // One broadcast per widget, so each carries its own id extra. Widget 7 gets 90007.
        return PendingIntent.getBroadcast(
            context,
            90_000 + appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
