package az.sferamedia.ovladpayi.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.ImageView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start: plays the widgets' two hosts. Robolectric is Android and its launcher; this class does
 * what the app's autolinking and JavaScript do with the Expo module.
 *
 *     mvn -q test -Dtest=ClinicWidgetsHost -Dpayloads=examples/payloads [-Dsize=WxH]
 *
 * Writes each widget's bitmap to target/widgets/<Provider>-<id>.png, taps every widget once, then
 * writes them again as <Provider>-<id>-tapped.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClinicWidgetsHost {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val output = File("target/widgets")

    @Test
    fun run() {
        // Autolinking: the module class that expo-module.config.json names, on the app's context.
        val config = JSONObject(File("expo-module.config.json").readText())
        val moduleClass = config.getJSONObject("android").getJSONArray("modules").getString(0)
        val module = Class.forName(moduleClass).getDeclaredConstructor().newInstance() as Module
        module.appContext = AppContext(app)
        val updateWidget = module.definition().asyncFunctions.getValue("updateWidget")
        // Android: the launcher shows the app icon of the manifest, which Robolectric leaves unset.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, app.getDrawable(app.applicationInfo.icon))

        // The launcher: one widget of each receiver registered for APPWIDGET_UPDATE.
        val receivers = app.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName),
            0,
        )
        val widgets = receivers.map { receiver ->
            val provider = Class.forName(receiver.activityInfo.name).asSubclass(AppWidgetProvider::class.java)
            provider.simpleName to shadowOf(manager).createWidget(provider, R.layout.clinic_widget_image)
        }
        System.getProperty("size")?.takeIf(String::isNotBlank)?.let { size ->
            val (width, height) = size.lowercase().split("x").map(String::toInt)
            widgets.forEach { (_, id) ->
                manager.updateAppWidgetOptions(id, Bundle().apply {
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
                })
            }
        }

        // The JavaScript: updateWidget(kind, payload) for each <kind>.json.
        val payloads = File(System.getProperty("payloads", "examples/payloads"))
        payloads.listFiles { file -> file.extension == "json" }.orEmpty().sorted().forEach { file ->
            updateWidget(listOf(file.nameWithoutExtension, file.readText()))
        }
        ShadowLooper.idleMainLooper()
        report(widgets, "")

        widgets.forEach { (_, id) -> clickIntent(id).send() }
        ShadowLooper.idleMainLooper()
        report(widgets, "-tapped")
    }

    private fun view(id: Int) = shadowOf(manager).getViewFor(id) as ImageView

    /** RemoteViews keeps the click PendingIntent of a view under this framework tag. */
    private fun clickIntent(id: Int): PendingIntent =
        view(id).getTag(Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android")) as PendingIntent

    private fun report(widgets: List<Pair<String, Int>>, suffix: String) {
        output.mkdirs()
        widgets.forEach { (provider, id) ->
            val file = File(output, "$provider-$id$suffix.png")
            file.outputStream().use { (view(id).drawable as BitmapDrawable).bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val intent = shadowOf(clickIntent(id)).savedIntent
            val tap = if (shadowOf(clickIntent(id)).isBroadcast) {
                "tap sends ${intent.action} to ${intent.component?.shortClassName}"
            } else {
                "tap opens ${intent.dataString}"
            }
            println("$provider #$id: \"${view(id).contentDescription}\"; $tap; ${file.path}")
        }
    }
}
