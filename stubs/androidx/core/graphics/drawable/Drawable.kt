// Stand-in for androidx.core's Drawable.toBitmap (androidx is not served by Maven Central here).
package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

/** Draws the drawable, stretched to width × height, into a new bitmap; its own bounds are kept. */
fun Drawable.toBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, config)
    val oldBounds = copyBounds()
    setBounds(0, 0, width, height)
    draw(Canvas(bitmap))
    bounds = oldBounds
    return bitmap
}
