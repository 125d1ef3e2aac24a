/*
 * Glide hands transform the decoded bitmap and the target size; it stretches the image into an
 * inset rectangle, clips it to a rounded path and strokes the border along the same path. The id
 * string, built from pixel values, drives the disk cache key, equals and hashCode together, so two
 * transforms with the same settings share cache entries.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Rounded corners with a border. Radius, margin and border width are in dp; corners is a mask of
 * the rounded corners (1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left).
 */
class ImageTransform(
    context: Context, radius: Int, margin: Int, borderWidth: Int, private val borderColor: Int,
    private val corners: Int
) : BitmapTransformation() {
    private val density = context.resources.displayMetrics.density
    /**
     * Values become pixels here: radius 8 at density 3 is 24 px, so the same dp on another screen
     * yields a different id.
     */
    private val radius = radius * density
    private val margin = margin * density
    private val border = borderWidth * density
    private val id = "unnamed.ImageTransform:${this.radius}:${this.margin}:$border:$borderColor:$corners"

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        // The stroke is centred on the path, so adding half the border to the margin keeps it
        // inside the bitmap: with margin 0, a 4 px border is inset 2 px and spans 0 to 4.
        val inset = margin + border / 2
        val rect = RectF(inset, inset, outWidth - inset, outHeight - inset)
        val matrix = Matrix()
        matrix.setRectToRect(
            RectF(0f, 0f, toTransform.width.toFloat(), toTransform.height.toFloat()), rect, Matrix.ScaleToFit.FILL
        )
        val shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(matrix)
        // radii holds an x,y pair per corner, so index/2 picks the mask bit; corners 5 rounds
        // top-left and bottom-right only.
        val radii = FloatArray(8) { if (corners and (1 shl (it / 2)) != 0) radius else 0f }
        val path = Path().apply { addRoundRect(rect, radii, Path.Direction.CW) }
        val canvas = Canvas(result)
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        if (border > 0) {
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = border
                color = borderColor
            })
        }
        canvas.setBitmap(null)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(id.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is ImageTransform && other.id == id

    override fun hashCode(): Int = id.hashCode()
}
