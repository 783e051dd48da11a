package com.zenteria.gtropf1.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Génère les étiquettes : QR code noir et texte noir sur fond blanc, disposés selon le format.
 * Les dimensions sont en points d'impression (720 au plus par ligne).
 */
object LabelGenerator {

    private const val LABEL_WIDTH = 720
    private const val RECTANGLE_HEIGHT = 320
    private const val TEXT_SIZE = 48f
    private const val PREVIEW_SCALE = 0.5f

    data class LabelConfig(
        val qrContent: String,
        val labelText: String,
        val format: LabelFormat
    )

    /**
     * Étiquette à imprimer
     */
    fun generate(config: LabelConfig): Bitmap {
        val height = if (config.format == LabelFormat.RECTANGLE) RECTANGLE_HEIGHT else LABEL_WIDTH
        val bitmap = Bitmap.createBitmap(LABEL_WIDTH, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        when (config.format) {
            // QR en haut, texte centré dessous
            LabelFormat.SQUARE -> {
                drawQrCode(canvas, config.qrContent, 100f, 40f, 520)
                drawText(canvas, config.labelText, 360f, 670f, 680f, Paint.Align.CENTER)
            }
            // Cercle de 350 points de rayon, QR et texte à l'intérieur
            LabelFormat.CIRCLE -> {
                val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.BLACK
                    style = Paint.Style.STROKE
                    strokeWidth = 6f
                }
                canvas.drawCircle(360f, 360f, 350f, outline)
                drawQrCode(canvas, config.qrContent, 160f, 110f, 400)
                drawText(canvas, config.labelText, 360f, 590f, 480f, Paint.Align.CENTER)
            }
            // QR à gauche, texte à droite
            LabelFormat.RECTANGLE -> {
                drawQrCode(canvas, config.qrContent, 20f, 20f, 280)
                drawText(canvas, config.labelText, 330f, 176f, 370f, Paint.Align.LEFT)
            }
        }
        return bitmap
    }

    /**
     * La même étiquette à la taille de l'aperçu
     */
    fun generatePreview(config: LabelConfig): Bitmap {
        val label = generate(config)
        return Bitmap.createScaledBitmap(
            label,
            (label.width * PREVIEW_SCALE).toInt(),
            (label.height * PREVIEW_SCALE).toInt(),
            true
        )
    }

    private fun drawQrCode(canvas: Canvas, content: String, left: Float, top: Float, size: Int) {
        val matrix = QRCodeWriter().encode(
            content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 0)
        )
        val pixels = IntArray(size * size) { i ->
            if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE
        }
        canvas.drawBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888), left, top, null)
    }

    /**
     * Réduit la taille du texte quand il dépasse maxWidth
     */
    private fun drawText(canvas: Canvas, text: String, x: Float, baseline: Float, maxWidth: Float, align: Paint.Align) {
        if (text.isEmpty()) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = TEXT_SIZE
            textAlign = align
        }
        val width = paint.measureText(text)
        if (width > maxWidth) {
            paint.textSize = TEXT_SIZE * maxWidth / width
        }
        canvas.drawText(text, x, baseline, paint)
    }
}
