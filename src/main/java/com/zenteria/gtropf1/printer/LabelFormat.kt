package com.zenteria.gtropf1.printer

/**
 * Formats d'étiquettes supportés
 */
enum class LabelFormat {
    /**
     * Reordering these constants changes their ordinal values.
     */
    SQUARE,
    CIRCLE,
    RECTANGLE
}
