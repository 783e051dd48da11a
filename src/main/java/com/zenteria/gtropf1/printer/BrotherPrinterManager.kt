/*
 * Connects to a paired Bluetooth printer over an RFCOMM socket and sends it a bitmap as one-bit
 * raster data. Candidate devices come from the adapter's bonded list, optionally filtered by name.
 * connect opens the socket and keeps its output stream, which print writes to and disconnect
 * closes. The stream, the device and the state are mutable fields changed from IO-dispatcher
 * coroutines. Every state change goes through updateState so that the onStateChanged listener sees
 * it, and print works only after a successful connect.
 */
package com.zenteria.gtropf1.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manager pour gérer la connexion Bluetooth avec imprimante Brother
 */
class BrotherPrinterManager(private val context: Context) {

    companion object {
        /**
         * Service UUID used by connect to create the RFCOMM socket.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        // Noms d'imprimantes Brother courantes
        private val BROTHER_PRINTER_NAMES = listOf(
            "QL-820NWB",
            "QL-810W",
            "QL-800",
            "Brother"     // Fallback générique
        )
    }

    /**
     * Null when the system has no BluetoothManager or no adapter; every use goes through safe
     * calls, so the methods that read it return false or empty lists instead of throwing.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private var connectedDevice: BluetoothDevice? = null
    /**
     * The socket itself is not stored, so closing this stream is how connect and disconnect end
     * the current connection.
     */
    private var outputStream: OutputStream? = null

    /**
     * Written only through updateState; print reads it to decide whether printing is allowed.
     */
    private var _state: PrinterState = PrinterState.Disconnected
    val state: PrinterState get() = _state

    /**
     * Callback pour les changements d'état
     */
    var onStateChanged: ((PrinterState) -> Unit)? = null

    /**
     * Vérifie si le Bluetooth est activé
     */
    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    /**
     * Récupère les imprimantes Brother appairées
     */
    @SuppressLint("MissingPermission")
    fun getPairedBrotherPrinters(): List<BluetoothDevice> {
        return try {
            // Each device name gets a case-insensitive substring test against the list, so any
            // name containing "Brother" passes, and devices with a null name are dropped.
            bluetoothAdapter?.bondedDevices?.filter { device ->
                BROTHER_PRINTER_NAMES.any { name ->
                    device.name?.contains(name, ignoreCase = true) == true
                }
            } ?: emptyList()
        } catch (e: SecurityException) {
            // A missing Bluetooth permission yields an empty list rather than an exception.
            emptyList()
        }
    }

    /**
     * Récupère tous les appareils appairés
     */
    @SuppressLint("MissingPermission")
    fun getAllPairedDevices(): List<BluetoothDevice> {
        return try {
            bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    /**
     * Connecte à une imprimante
     */
    @SuppressLint("MissingPermission")
    suspend fun connect(device: BluetoothDevice): Boolean = withContext(Dispatchers.IO) {
        // Kept outside the try so the catch block can close a socket whose connect() threw.
        var socket: BluetoothSocket? = null
        try {
            updateState(PrinterState.Connecting)
            // Closing the stream closes the previous connection's socket.
            outputStream?.close()

            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()

            connectedDevice = device
            outputStream = socket.outputStream

            // Reading the name can throw SecurityException; both that case and a null name fall
            // back to a fixed label.
            val deviceName = try {
                device.name ?: "Imprimante"
            } catch (e: SecurityException) {
                "Imprimante"
            }
            updateState(PrinterState.Connected(deviceName))

            true
        } catch (e: Exception) {
            // runCatching keeps a failing close from replacing the original error that is reported
            // in the Error state.
            runCatching { socket?.close() }
            updateState(PrinterState.Error("Connexion échouée: ${e.message}"))
            false
        }
    }

    /**
     * Déconnecte l'imprimante
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        try {
            // If close throws, the fields keep their values and the state becomes Error instead of
            // Disconnected.
            outputStream?.close()
            outputStream = null
            connectedDevice = null
            updateState(PrinterState.Disconnected)
        } catch (e: Exception) {
            updateState(PrinterState.Error("Déconnexion échouée: ${e.message}"))
        }
    }

    /**
     * Imprime un bitmap sur l'imprimante Brother
     */
    suspend fun print(bitmap: Bitmap): PrintResult = withContext(Dispatchers.IO) {
        val stream = outputStream
        // Both a stream and a Connected state are required; if either is missing, an Error result
        // is returned and nothing is written.
        if (stream == null || state !is PrinterState.Connected) {
            return@withContext PrintResult.Error("Imprimante non connectée")
        }

        try {
            // Convertir le bitmap en données d'impression
            val printData = convertBitmapToPrintData(bitmap)

            // The whole job is built in memory first, then sent in one write and flushed.
            stream.write(printData)
            stream.flush()

            PrintResult.Success
        } catch (e: Exception) {
            // Write failures become an Error result without changing the state, which stays
            // Connected.
            PrintResult.Error("Erreur d'impression: ${e.message}")
        }
    }

    /**
     * Convertit un bitmap en données raster brutes pour imprimante Brother
     */
    private fun convertBitmapToPrintData(bitmap: Bitmap): ByteArray {
        // Redimensionner si nécessaire (largeur max 720px)
        val scaledBitmap = if (bitmap.width > 720) {
            // For example, a 1440×200 bitmap gives a ratio of 0.5 and is scaled to 720×100;
            // narrower bitmaps are used as they are.
            val ratio = 720.0f / bitmap.width
            val newHeight = (bitmap.height * ratio).toInt()
            Bitmap.createScaledBitmap(bitmap, 720, newHeight, true)
        } else {
            bitmap
        }

        val width = scaledBitmap.width
        val height = scaledBitmap.height
        // Rounds up to whole bytes: a width of 20 gives 3 bytes, and the last 4 bits stay zero.
        val bytesPerLine = (width + 7) / 8

        // Commande d'initialisation Brother
        val initCommand = byteArrayOf(
            0x1B, 0x40,  // ESC @ - Initialize printer
            0x1B, 0x69, 0x61, 0x01  // ESC i a - Switch to raster mode
        )

        // Construire les données d'image
        val imageData = mutableListOf<Byte>()
        imageData.addAll(initCommand.toList())

        // Commande de bande raster pour chaque ligne
        for (y in 0 until height) {
            // A fresh zeroed row buffer means only dark pixels need a bit set.
            val lineData = ByteArray(bytesPerLine)
            for (x in 0 until width) {
                val pixel = scaledBitmap.getPixel(x, y)
                // Weighted sum of the red, green and blue channels; alpha is ignored.
                val gray = (0.299 * ((pixel shr 16) and 0xFF) +
                           0.587 * ((pixel shr 8) and 0xFF) +
                           0.114 * (pixel and 0xFF)).toInt()

                // Seuil pour conversion en noir et blanc
                if (gray < 128) {
                    // Bits are packed most significant first, so x = 10 sets bit 5 of byte 1.
                    val byteIndex = x / 8
                    val bitIndex = 7 - (x % 8)
                    lineData[byteIndex] = (lineData[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                }
            }

            // Commande raster line (0x67)
            val rasterCommand = byteArrayOf(0x67, 0x00, bytesPerLine.toByte())
            // Each row is written as the three-byte header, whose last byte is the row length,
            // followed by the packed row bytes.
            imageData.addAll(rasterCommand.toList())
            imageData.addAll(lineData.toList())
        }

        // Commande de fin
        imageData.add(0x1A.toByte())  // Print command

        return imageData.toByteArray()
    }

    /**
     * The listener runs synchronously on the calling thread, which is the IO dispatcher for every
     * caller in this class.
     */
    private fun updateState(newState: PrinterState) {
        _state = newState
        onStateChanged?.invoke(newState)
    }

    /**
     * Connected carries the device name and Error carries a message; the other two states are
     * singletons.
     */
    sealed class PrinterState {
        object Disconnected : PrinterState()
        object Connecting : PrinterState()
        data class Connected(val deviceName: String) : PrinterState()
        data class Error(val message: String) : PrinterState()
    }

    sealed class PrintResult {
        object Success : PrintResult()
        data class Error(val message: String) : PrintResult()
    }
}
