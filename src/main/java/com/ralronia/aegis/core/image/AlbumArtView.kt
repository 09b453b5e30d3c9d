/*
 * Loads an image off the main thread and sizes the view to match the image's aspect ratio.
 * setImageSource records the requested key and uri, then starts a coroutine. That coroutine
 * prefers a pre-cached file path from DbAdapter, otherwise the given uri, otherwise the key read
 * as a URL. loadBitmap reads the image bounds first, publishes the aspect ratio to the listener
 * and requests layout, then decodes a downsampled bitmap. onMeasure uses that ratio, and a
 * finished load is applied only if its key and uri are still the current ones.
 */
package com.ralronia.aegis.core.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView
import com.ralronia.aegis.core.database.DbAdapter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View for a album art image.
 */
class AlbumArtView(context: Context) : AppCompatImageView(context) {

    companion object

    interface OnAspectRatioListener {
        fun onAspectRatioCalculated(aspectRatio: Float)
    }

    /**
     * Holds the most recently requested source, which is used to drop results from older,
     * still-running loads.
     */
    private var sourceUri: Uri? = null
    private var sourceKey: String? = null
    /**
     * Width divided by height of the last image whose bounds were read, starting at 1.0. It is
     * written inside the IO coroutine and read in onMeasure.
     */
    private var aspectRatio = 1.0f
    private var listener: OnAspectRatioListener? = null

    fun setOnAspectRatioListener(onAspectRatioCalculated: OnAspectRatioListener) {
        listener = onAspectRatioCalculated
    }

    fun setImageSource(key: String?, uri: Uri?, reqWidth: Int, reqHeight: Int) {
        // A repeated call with the same key and uri starts no new load.
        if (key != sourceKey || uri != sourceUri) {
            sourceKey = key
            sourceUri = uri
            GlobalScope.launch {
                val precachedFilePath = DbAdapter.getInstance(context).getPreCacheFilePath(key)
                // A non-empty cached path takes priority over the given uri.
                val updatedUri = if(!precachedFilePath.isNullOrEmpty()) Uri.fromFile(File(precachedFilePath)) else uri
                val bitmap: Bitmap? = loadBitmap(context, key, updatedUri, reqWidth, reqHeight)
                withContext(Dispatchers.Main) {
                    // This compares the uri as it was passed in, not updatedUri, because sourceUri
                    // stores the passed value.
                    if (key == sourceKey && uri == sourceUri) {
                        setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    private suspend fun loadBitmap(context: Context, key: String?, uri: Uri?, reqWidth: Int, reqHeight: Int): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                // With no uri, the key is opened as a URL with a 2-second connect timeout.
                var input = when {
                    uri != null -> {
                        context.contentResolver.openInputStream(uri)
                    }
                    else -> {
                        val remoteUrl = URL(key)
                        val httpConn = remoteUrl.openConnection() as HttpURLConnection
                        httpConn.doInput = true
                        httpConn.connectTimeout = 2000
                        httpConn.connect()
                        httpConn.inputStream
                    }
                }
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // The bounds-only pass fills outWidth and outHeight without allocating pixels, so
                // a 600x300 image gives a ratio of 2.0.
                BitmapFactory.decodeStream(input, null, options)
                aspectRatio = options.outWidth.toFloat() / options.outHeight
                withContext(Dispatchers.Main) {
                    listener?.onAspectRatioCalculated(aspectRatio)
                    requestLayout()
                }

                options.apply {
                    inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
                    inJustDecodeBounds = false
                }
                input?.close()
                // The first stream was consumed by the bounds pass, so the source is opened again
                // for the full decode.
                input = if(uri != null) {
                    context.contentResolver.openInputStream(uri)
                } else {
                    URL(key).openStream()
                }
                val bitmap = BitmapFactory.decodeStream(input, null, options)
                input?.close()
                return@withContext bitmap
            } catch (e: IOException) {
                Log.e("AlbumArtView", Log.getStackTraceString(e))
                null
            }
        }
    }

    /**
     * Returns the largest power of two that keeps both half-dimensions at or above the request.
     * For a 2000x1000 image and a 400x400 request, halves are 1000 and 500. The loop stops at 2
     * because 500/2 is less than 400, so the decode is 1000x500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        // Unknown bounds or an unset requested size means no downsampling.
        if (height <= 0 || width <= 0 || reqHeight <= 0 || reqWidth <= 0)
            return 1
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Fits the aspect ratio inside the given sizes. With a 1000x500 spec and ratio 1.0, the spec's
     * ratio of 2.0 exceeds 1.0, so the result is 500x500. A zero height falls back to sizing from
     * the width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val (width: Int, height: Int) = when {
            heightSize > 0 && widthSize.toFloat() / heightSize.toFloat() > aspectRatio -> {
                // use given height
                (heightSize * aspectRatio).toInt() to heightSize
            }
            else -> {
                // match given width
                widthSize to (widthSize.toFloat() / aspectRatio).toInt()
            }
        }
        setMeasuredDimension(width, height)
    }

}
