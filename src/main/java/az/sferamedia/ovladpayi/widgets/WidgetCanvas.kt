/*
 * Draws widget images into an offscreen bitmap. The constructor allocates an ARGB bitmap in device
 * pixels and scales its canvas once by screen density, so every drawing method takes coordinates
 * in density-independent units and the result is read from `bitmap`. Background, image and text
 * methods share one mutable `paint`: shader fills set the shader and then clear it, and text
 * methods reset and reconfigure it before drawing. Shape helpers build a fresh Paint for each
 * call. Text fitting in `ellipsize` measures with whatever state `paint` holds, so `configureText`
 * has to run before it.
 */
package az.sferamedia.ovladpayi.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.util.Locale
import kotlin.math.ceil

internal class WidgetCanvas(
    private val context: Context,
    val width: Float,
    val height: Float,
) {
    /**
     * A density below 1 is raised to 1, so the bitmap is never smaller in pixels than the width
     * and height in units.
     */
    private val density = context.resources.displayMetrics.density.coerceAtLeast(1f)
    /**
     * Each side is rounded up to whole pixels and kept at least 1, because createBitmap rejects
     * zero sizes; a width of 110.3 at density 2.75 gives ceil(303.325) = 304 px.
     */
    val bitmap: Bitmap = Bitmap.createBitmap(
        maxOf(1, ceil(width * density).toInt()),
        maxOf(1, ceil(height * density).toInt()),
        Bitmap.Config.ARGB_8888,
    )
    /**
     * This scale is applied once and never undone, so all later drawing uses unscaled units; the
     * save/restore pairs elsewhere only undo clips.
     */
    private val canvas = Canvas(bitmap).apply {
        scale(this@WidgetCanvas.density, this@WidgetCanvas.density)
    }
    /**
     * Shared by the backgrounds, roundedImage and text; configureText resets it, so it sets the
     * anti-alias and subpixel flags again.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    /**
     * Takes the first locale of the configuration and falls back to the JVM default; cardHeader
     * uses it for uppercasing.
     */
    val locale: Locale = context.resources.configuration.locales[0] ?: Locale.getDefault()

    /**
     * Inset by 2 units on each side, so the 1-unit border stroked after restore stays inside the
     * bitmap.
     */
    fun brandBackground() {
        val bounds = RectF(2f, 2f, width - 2f, height - 2f)
        val clip = Path().apply {
            addRoundRect(bounds, 24f, 24f, Path.Direction.CW)
        }
        // save/restore limits the rounded clip to the gradient and the dots; the dots are centred
        // off the edges and would otherwise bleed past the corners.
        canvas.save()
        canvas.clipPath(clip)
        paint.shader = LinearGradient(
            0f, 0f, width, height,
            WidgetColors.deepBlue,
            WidgetColors.teal,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(bounds, paint)
        // Cleared so later fills through the shared paint don't pick up the gradient.
        paint.shader = null

        // Dot radii scale with the shorter side: for a 160 by 80 widget they are 38.4, 30.4 and
        // 20.8 units.
        val radius = minOf(width, height)
        dot(width + 10f, -16f, radius * 0.48f, Color.argb(45, 228, 87, 120))
        dot(-10f, height + 6f, radius * 0.38f, Color.argb(45, 241, 182, 82))
        dot(width - 10f, height + 15f, radius * 0.26f, Color.argb(20, 255, 255, 255))
        canvas.restore()

        // Stroked after restore so the clip doesn't cut the border stroke in half.
        strokeRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, 24f, Color.argb(145, 255, 255, 255), 1f)
    }

    /**
     * Follows the same clip, gradient, dots and border sequence as brandBackground, with lighter
     * fixed colours.
     */
    fun softBackground() {
        val bounds = RectF(2f, 2f, width - 2f, height - 2f)
        val clip = Path().apply {
            addRoundRect(bounds, 24f, 24f, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(clip)
        paint.shader = LinearGradient(
            0f, 0f, width, height,
            Color.rgb(222, 248, 244),
            Color.rgb(214, 239, 252),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(bounds, paint)
        paint.shader = null
        dot(width + 5f, -10f, minOf(width, height) * 0.5f, Color.argb(35, 47, 116, 159))
        dot(-5f, height + 4f, minOf(width, height) * 0.36f, Color.argb(50, 241, 182, 82))
        canvas.restore()
        strokeRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, 24f, Color.argb(120, 255, 255, 255), 1f)
    }

    fun cardBackground() {
        val bounds = RectF(2f, 2f, width - 2f, height - 2f)
        val clip = Path().apply {
            addRoundRect(bounds, 24f, 24f, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(clip)
        paint.shader = LinearGradient(
            0f, 0f, width, height,
            WidgetColors.teal,
            WidgetColors.pink,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(bounds, paint)
        paint.shader = null

        val radius = minOf(width, height)
        dot(-8f, height + 4f, radius * 0.45f, Color.argb(42, 241, 182, 82))
        dot(width + 4f, -4f, radius * 0.55f, Color.argb(42, 255, 255, 255))
        // This diagonal highlight runs past the right edge, and the rounded clip trims it.
        line(width * 0.55f, height * 0.58f, width + 8f, height * 0.15f, Color.argb(34, 255, 255, 255), 1f)
        canvas.restore()

        strokeRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, 24f, Color.argb(135, 255, 255, 255), 1f)
    }

    /**
     * Text starts 7 units right of the icon; maxWidth leaves that gap plus 11 units on the right
     * (width − x − iconSize − 18).
     */
    fun brandHeader(x: Float, y: Float, compact: Boolean = false) {
        val iconSize = if (compact) 25f else 29f
        appIcon(x, y, iconSize)
        val textX = x + iconSize + 7f
        text(
            value = "Övlad Payı",
            x = textX,
            baseline = y + if (compact) 17f else 19f,
            size = if (compact) 10f else 11.5f,
            color = WidgetColors.white,
            bold = true,
            maxWidth = width - x - iconSize - 18f,
        )
    }

    /**
     * Stacks two lines beside a fixed 25-unit icon: the brand at baseline y+11, and the title at
     * y+22, uppercased in a small font with extra spacing; both are ellipsized to the same width.
     */
    fun cardHeader(x: Float, y: Float, brand: String, title: String) {
        val iconSize = 25f
        appIcon(x, y, iconSize)
        val textX = x + iconSize + 7f
        text(brand, textX, y + 11f, 9.4f, WidgetColors.white, bold = true, maxWidth = width - x - iconSize - 18f)
        text(
            title.uppercase(locale),
            textX,
            y + 22f,
            5.8f,
            Color.rgb(220, 247, 248),
            bold = true,
            letterSpacing = 0.65f,
            maxWidth = width - x - iconSize - 18f,
        )
    }

    /**
     * The white tile is drawn first; if getting or converting the app icon throws, a teal heart
     * outline is drawn on the tile instead.
     */
    private fun appIcon(x: Float, y: Float, size: Float) {
        roundRect(x, y, x + size, y + size, 8f, Color.argb(247, 255, 255, 255))
        try {
            val icon = context.packageManager.getApplicationIcon(context.packageName)
            // Rendered at 96 by 96 px, then scaled by drawBitmap into the tile, inset by 3 units
            // on each side.
            val bitmap = icon.toBitmap(96, 96, Bitmap.Config.ARGB_8888)
            canvas.drawBitmap(bitmap, null, RectF(x + 3f, y + 3f, x + size - 3f, y + size - 3f), paint)
        } catch (_: Exception) {
            heartGlyph(x + size / 2f, y + size / 2f, size * 0.42f, WidgetColors.teal)
        }
    }

    /**
     * Draws inside a 36-unit square at (x, y). Only the exact status "logged_out" gets the
     * padlock; any other value gets the circled exclamation mark.
     */
    fun statusGlyph(x: Float, y: Float, status: String) {
        val cx = x + 18f
        val cy = y + 18f
        dot(cx, cy, 18f, Color.argb(42, 255, 255, 255))
        if (status == "logged_out") {
            strokeRoundRect(x + 11f, y + 16f, x + 25f, y + 27f, 3f, WidgetColors.white, 1.5f)
            // A 170° arc starting at 185° spans the top of the oval and forms the shackle above
            // the lock body.
            canvas.drawArc(RectF(x + 14f, y + 8f, x + 22f, y + 20f), 185f, 170f, false, strokePaint(WidgetColors.white, 1.5f))
        } else {
            canvas.drawCircle(cx, cy, 8f, strokePaint(WidgetColors.white, 1.8f))
            canvas.drawLine(cx, y + 13f, cx, y + 19f, strokePaint(WidgetColors.white, 1.8f))
            canvas.drawCircle(cx, y + 23f, 1f, fillPaint(WidgetColors.white))
        }
    }

    fun cardGlyph(x: Float, y: Float, size: Float) {
        roundRect(x, y, x + size, y + size, 12f, Color.argb(38, 255, 255, 255))
        strokeRoundRect(x + 9f, y + 12f, x + size - 9f, y + size - 11f, 4f, WidgetColors.white, 1.6f)
        line(x + 10f, y + 19f, x + size - 10f, y + 19f, WidgetColors.white, 1.4f)
    }

    /**
     * Every offset scales with size: the two rings at 23% and 77% of the width start 1 unit above
     * the top, and the header rule sits at 34% of the height.
     */
    fun calendarGlyph(x: Float, y: Float, size: Float, color: Int) {
        strokeRoundRect(x, y, x + size, y + size, size * 0.18f, color, 1.4f)
        line(x + size * 0.23f, y - 1f, x + size * 0.23f, y + size * 0.22f, color, 1.4f)
        line(x + size * 0.77f, y - 1f, x + size * 0.77f, y + size * 0.22f, color, 1.4f)
        line(x + 1f, y + size * 0.34f, x + size - 1f, y + size * 0.34f, color, 1.1f)
        dot(x + size * 0.35f, y + size * 0.59f, 1.1f, color)
        dot(x + size * 0.66f, y + size * 0.59f, 1.1f, color)
    }

    /**
     * Fills dark cells of a fixed 9 by 9 grid, each size/9 wide, wherever the pattern has a '1';
     * the output is the same for every call and doesn't depend on any data.
     */
    fun qrPlaceholder(x: Float, y: Float, size: Float) {
        val cell = size / 9f
        val pattern = arrayOf(
            "111011111",
            "101010001",
            "111011101",
            "000101000",
            "110011011",
            "010110010",
            "111001111",
            "101110101",
            "111011111",
        )
        pattern.forEachIndexed { row, line ->
            line.forEachIndexed { column, value ->
                if (value == '1') {
                    canvas.drawRect(
                        x + column * cell,
                        y + row * cell,
                        x + (column + 1) * cell,
                        y + (row + 1) * cell,
                        fillPaint(Color.rgb(7, 23, 25)),
                    )
                }
            }
        }
    }

    /**
     * Two cubic curves leave the bottom point at cy + 0.38·size and meet at the notch at cy −
     * 0.42·size, so size is about the half-width of the shape; it is stroked, not filled.
     */
    fun heartGlyph(cx: Float, cy: Float, size: Float, color: Int) {
        val path = Path().apply {
            moveTo(cx, cy + size * 0.38f)
            cubicTo(cx - size, cy - size * 0.15f, cx - size * 0.52f, cy - size, cx, cy - size * 0.42f)
            cubicTo(cx + size * 0.52f, cy - size, cx + size, cy - size * 0.15f, cx, cy + size * 0.38f)
        }
        canvas.drawPath(path, strokePaint(color, 1.5f))
    }

    /**
     * A translucent white fill with a brighter 0.8-unit outline on top.
     */
    fun glassCard(left: Float, top: Float, right: Float, bottom: Float, radius: Float) {
        roundRect(left, top, right, bottom, radius, Color.argb(36, 255, 255, 255))
        strokeRoundRect(left, top, right, bottom, radius, Color.argb(88, 255, 255, 255), 0.8f)
    }

    fun glassPill(left: Float, top: Float, right: Float, bottom: Float) {
        // Using half the height as the radius makes both ends semicircles.
        roundRect(left, top, right, bottom, (bottom - top) / 2f, Color.argb(34, 255, 255, 255))
        strokeRoundRect(left, top, right, bottom, (bottom - top) / 2f, Color.argb(86, 255, 255, 255), 0.8f)
    }

    fun whiteCard(left: Float, top: Float, right: Float, bottom: Float, radius: Float) {
        roundRect(left, top, right, bottom, radius, Color.argb(247, 255, 255, 255))
        strokeRoundRect(left, top, right, bottom, radius, Color.argb(90, 7, 156, 174), 0.8f)
    }

    /**
     * Returns false without drawing anything when the string is blank or can't be decoded, so the
     * caller knows nothing was painted.
     */
    fun roundedImage(uriValue: String, left: Float, top: Float, right: Float, bottom: Float, radius: Float): Boolean {
        val bitmap = decodeBitmap(uriValue) ?: return false
        val source = centerCropSource(bitmap.width, bitmap.height, right - left, bottom - top)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val matrix = Matrix()
        // Maps the centred crop onto the target rect, so the image covers the target without
        // distortion.
        matrix.setRectToRect(RectF(source), RectF(left, top, right, bottom), Matrix.ScaleToFit.FILL)
        shader.setLocalMatrix(matrix)
        paint.shader = shader
        // The round-rect shape clips the corners; the shader supplies the pixels.
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
        paint.shader = null
        return true
    }

    /**
     * A "file" URI decodes its path, and a "content" URI is streamed through the content resolver.
     * Anything else is treated as a plain path and made absolute when relative. Exceptions and
     * failed decodes give null.
     */
    private fun decodeBitmap(uriValue: String): Bitmap? {
        if (uriValue.isBlank()) return null
        return try {
            val uri = Uri.parse(uriValue)
            when (uri.scheme) {
                "file" -> BitmapFactory.decodeFile(uri.path)
                "content" -> context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
                else -> BitmapFactory.decodeFile(if (uriValue.startsWith("/")) uriValue else File(uriValue).absolutePath)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Picks the largest centred bitmap region with the target's aspect ratio. A 400×200 bitmap for
     * a 100×100 target has sourceRatio 2 > 1, so sourceWidth is 200 and left is 100, giving
     * Rect(100, 0, 300, 200).
     */
    private fun centerCropSource(bitmapWidth: Int, bitmapHeight: Int, targetWidth: Float, targetHeight: Float): Rect {
        val targetRatio = targetWidth / targetHeight
        val sourceRatio = bitmapWidth.toFloat() / bitmapHeight
        return if (sourceRatio > targetRatio) {
            val sourceWidth = (bitmapHeight * targetRatio).toInt()
            val left = (bitmapWidth - sourceWidth) / 2
            Rect(left, 0, left + sourceWidth, bitmapHeight)
        } else {
            val sourceHeight = (bitmapWidth / targetRatio).toInt()
            val top = (bitmapHeight - sourceHeight) / 2
            Rect(0, top, bitmapWidth, top + sourceHeight)
        }
    }

    fun text(
        value: String,
        x: Float,
        baseline: Float,
        size: Float,
        color: Int,
        bold: Boolean = false,
        letterSpacing: Float = 0f,
        maxWidth: Float = Float.MAX_VALUE,
    ) {
        // Blank strings draw nothing and leave the paint untouched.
        if (value.isBlank()) return
        configureText(size, color, bold, letterSpacing)
        // x is the left edge, because configureText sets LEFT alignment.
        canvas.drawText(ellipsize(value, maxWidth), x, baseline, paint)
    }

    fun centerText(
        value: String,
        centerX: Float,
        centerY: Float,
        size: Float,
        color: Int,
        bold: Boolean = false,
        letterSpacing: Float = 0f,
    ) {
        configureText(size, color, bold, letterSpacing)
        paint.textAlign = Paint.Align.CENTER
        val metrics = paint.fontMetrics
        // Ascent is negative and descent positive, so this centres the glyph box on centerY;
        // ascent −9 and descent 3 give a baseline of centerY + 3.
        val baseline = centerY - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(value, centerX, baseline, paint)
        // Put back to LEFT, the alignment the other text methods expect.
        paint.textAlign = Paint.Align.LEFT
    }

    /**
     * Greedy word wrap: words join the current line while it fits maxWidth, and a word that
     * doesn't fit starts a new line.
     */
    fun multilineText(
        value: String,
        x: Float,
        firstBaseline: Float,
        maxWidth: Float,
        size: Float,
        maxLines: Int,
        color: Int,
        bold: Boolean = false,
    ) {
        configureText(size, color, bold, 0f)
        val words = value.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return
        val lines = mutableListOf<String>()
        var current = ""
        for (word in words) {
            val candidate = if (current.isBlank()) word else "$current $word"
            // The current.isBlank() check accepts the first word of a line even when it is too
            // wide; ellipsize cuts that word later.
            if (paint.measureText(candidate) <= maxWidth || current.isBlank()) {
                current = candidate
            } else {
                lines += current
                current = word
                // Once all maxLines lines are filled, later words are skipped, the one in current
                // too.
                if (lines.size == maxLines) break
            }
        }
        // The trailing line is added only while there is room for it.
        if (current.isNotBlank() && lines.size < maxLines) lines += current
        // If the placed lines hold fewer words than the input, some were dropped, so the last line
        // gets an ellipsis and is trimmed to fit; for example, 10 words with only 7 placed.
        if (lines.joinToString(" ").split(' ').size < words.size && lines.isNotEmpty()) {
            lines[lines.lastIndex] = ellipsize(lines.last() + "…", maxWidth)
        }
        // Baselines fall at firstBaseline, then every 1.25·size below it.
        val lineHeight = size * 1.25f
        // Each line is ellipsized again to cut any single word wider than maxWidth.
        lines.take(maxLines).forEachIndexed { index, line ->
            canvas.drawText(ellipsize(line, maxWidth), x, firstBaseline + index * lineHeight, paint)
        }
    }

    /**
     * reset clears the shader, alignment and flags left by earlier draws, so those flags are set
     * again below.
     */
    private fun configureText(size: Float, color: Int, bold: Boolean, letterSpacing: Float) {
        paint.reset()
        paint.isAntiAlias = true
        paint.isSubpixelText = true
        paint.color = color
        paint.textSize = size
        paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        // Paint.letterSpacing is in ems, so the unit value is divided by size: 0.65 at size 5.8
        // gives about 0.112 em. A zero size skips the division.
        paint.letterSpacing = if (size > 0f) letterSpacing / size else 0f
        paint.textAlign = Paint.Align.LEFT
    }

    private fun ellipsize(value: String, maxWidth: Float): String {
        // Non-finite widths, and text that already fits, are returned unchanged.
        if (!maxWidth.isFinite() || paint.measureText(value) <= maxWidth) return value
        // Binary search for the longest prefix that still fits together with the ellipsis.
        var low = 0
        var high = value.length
        while (low < high) {
            // Taking the upper midpoint guarantees progress; low ends as the longest fitting
            // prefix length, which can be 0 and then yields just "…".
            val mid = (low + high + 1) / 2
            if (paint.measureText(value.take(mid) + "…") <= maxWidth) low = mid else high = mid - 1
        }
        // Trailing spaces are dropped before the ellipsis.
        return value.take(low).trimEnd() + "…"
    }

    fun roundRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float, color: Int) {
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, fillPaint(color))
    }

    fun strokeRoundRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float, color: Int, width: Float) {
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, strokePaint(color, width))
    }

    fun dot(cx: Float, cy: Float, radius: Float, color: Int) {
        canvas.drawCircle(cx, cy, radius, fillPaint(color))
    }

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float) {
        canvas.drawLine(x1, y1, x2, y2, strokePaint(color, width))
    }

    /**
     * A fresh Paint per call keeps the shape helpers independent of the shared paint's shader and
     * text settings.
     */
    private fun fillPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    private fun strokePaint(color: Int, stroke: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
}
