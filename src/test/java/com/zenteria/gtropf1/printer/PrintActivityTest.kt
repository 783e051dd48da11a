/*
 * Robolectric tests of PrintActivity and BrotherPrinterManager against a shadow Bluetooth adapter.
 * They cover the label preview, connecting to and disconnecting from a paired printer, the
 * refusals before connecting or printing, the bytes sent for a print, and the filtering of paired
 * devices. Native graphics mode lets the LabelGenerator bitmaps be rendered and read pixel by
 * pixel. Connection and printing finish on other threads, so results are awaited with
 * waitForMainLooper, and the bytes written to the printer are read from the shadow socket's output
 * sink.
 */
package com.zenteria.gtropf1.printer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import androidx.test.core.app.ApplicationProvider
import android.view.ViewGroup
import com.zenteria.gtropf1.databinding.ActivityPrintBinding
import com.zenteria.gtropf1.waitForMainLooper
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintActivityTest {

    /**
     * Both connect and printerSink use this address, so the sink read belongs to the same device
     * the activity connected to.
     */
    private val printerAddress = "00:11:22:33:44:55"
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var adapter: BluetoothAdapter

    @Before
    fun setUp() {
        adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // Each test starts with Bluetooth enabled; connectRefusals switches it off and on again.
        shadowOf(adapter).setEnabled(true)
    }

    private fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    private fun pairedDevice(address: String, name: String?): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    private fun startActivity() = Robolectric.buildActivity(PrintActivity::class.java).setup().get()

    /**
     * Binds the views under the activity's content root, so the test reads and clicks the same
     * views the activity shows.
     */
    private fun PrintActivity.views() =
        ActivityPrintBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    /**
     * Grants the permissions, leaves exactly one paired device, opens the chooser with the connect
     * button, picks its first item, then waits until the status shows the printer's name.
     */
    private fun connect(activity: PrintActivity, name: String) {
        grantBluetooth()
        shadowOf(adapter).setBondedDevices(setOf(pairedDevice(printerAddress, name)))
        activity.views().connectButton.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitForMainLooper { activity.views().printerStatus.text == "Imprimante: $name" }
    }

    /** What the app writes to the connected printer's socket. */
    private fun printerSink() = shadowOf(
        adapter.getRemoteDevice(printerAddress).createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        )
    ).outputStreamSink

    @Test
    fun previewFollowsContentAndFormat() {
        val activity = startActivity()
        val preview = activity.views().previewImage
        activity.views().qrContentInput.setText("LOT-42")

        // Typing the content refreshes the preview: the square label of 720 by 720 points at scale
        // 0.5 gives 360 by 360.
        val square = (preview.drawable as BitmapDrawable).bitmap
        assertEquals(360, square.width)
        assertEquals(360, square.height)
        // The QR's top-left finder pattern covers (124, 60) on the label, (62, 30) in the half-size preview.
        assertEquals(Color.BLACK, square.getPixel(62, 30))
        // (5, 5) is (10, 10) on the label, outside the QR drawn from (100, 40), so it keeps the
        // white background.
        assertEquals(Color.WHITE, square.getPixel(5, 5))

        activity.views().formatRectangle.isChecked = true
        val rectangle = (preview.drawable as BitmapDrawable).bitmap
        assertEquals(360, rectangle.width)
        // The rectangle label is 720 by 320, so its preview is 360 by 160.
        assertEquals(160, rectangle.height)
    }

    @Test
    fun connectsToTheChosenPairedPrinter() {
        val activity = startActivity()
        connect(activity, "QL-820NWB")

        // Once connected the button turns into a disconnect button and printing is enabled.
        assertEquals("Déconnecter", activity.views().connectButton.text.toString())
        assertTrue(activity.views().printButton.isEnabled)

        activity.views().connectButton.performClick()
        // A second click disconnects, and the status falls back to the not-connected text.
        waitForMainLooper { activity.views().printerStatus.text == "Imprimante: Non connectée" }
    }

    @Test
    fun leavingTheScreenDisconnectsThePrinter() {
        val controller = Robolectric.buildActivity(PrintActivity::class.java).setup()
        connect(controller.get(), "QL-820NWB")
        val sink = printerSink()

        // Destroying the activity closes the connection; a read on another thread, limited to five
        // seconds, must then see the end of the stream.
        controller.pause().stop().destroy()
        // The printer side reads the end of the stream once the app has closed the connection.
        assertEquals(-1, CompletableFuture.supplyAsync { sink.read() }.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun connectRefusals() {
        val activity = startActivity()
        val connectButton = activity.views().connectButton

        connectButton.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, given for every requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        assertEquals("Permissions Bluetooth requises", ShadowToast.getTextOfLatestToast())

        grantBluetooth()
        // Each refusal is reached by fixing the previous one: permissions first, then Bluetooth
        // enabled, then the empty list of paired devices, each with its own toast.
        shadowOf(adapter).setEnabled(false)
        connectButton.performClick()
        assertEquals("Veuillez activer le Bluetooth", ShadowToast.getTextOfLatestToast())

        shadowOf(adapter).setEnabled(true)
        connectButton.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aucun appareil appairé"))
    }

    @Test
    fun printSendsBrotherRasterData() {
        val activity = startActivity()
        activity.views().qrContentInput.setText("LOT-42")
        connect(activity, "QL-820NWB")

        val sink = printerSink()
        val received = ByteArrayOutputStream()
        // A daemon thread drains the sink while the print runs; received is shared with the test
        // thread, hence the synchronized blocks.
        thread(isDaemon = true) {
            val buffer = ByteArray(8192)
            while (true) {
                val n = sink.read(buffer)
                if (n < 0) break
                synchronized(received) { received.write(buffer, 0, n) }
            }
        }

        activity.views().printButton.performClick()
        waitForMainLooper { ShadowToast.getTextOfLatestToast() == "Impression réussie !" }
        // Square label: 720 rows of 90 bytes, each behind its 3-byte raster command.
        val expected = 6 + 720 * 93 + 1
        // Waits for the full count as well as the toast, since the reader thread may still lag
        // when the success toast appears.
        waitForMainLooper { synchronized(received) { received.size() } >= expected }
        val data = synchronized(received) { received.toByteArray() }

        assertEquals(expected, data.size)
        assertEquals(listOf(0x1B, 0x40, 0x1B, 0x69, 0x61, 0x01), data.take(6).map { it.toInt() })
        assertEquals(0x1A, data.last().toInt())
        // Row y starts at 6 + y × 93, so row 60 starts at byte 5586. Pixel x = 124 lies in data
        // byte 124 / 8 = 15 with remainder 4, and counting from the high bit that is 0x80 >> 4 =
        // 0x08.
        fun row(y: Int) = data.copyOfRange(6 + y * 93, 6 + (y + 1) * 93)
        assertEquals(listOf(0x67, 0x00, 90), row(0).take(3).map { it.toInt() })
        // Row 10 lies above the QR, whose top is at 40, so all its 90 data bytes are white, that
        // is zero.
        assertTrue(row(10).drop(3).all { it.toInt() == 0 })
        // The QR's top-left finder pattern covers (124, 60): bit 3 of the line's 16th byte.
        assertEquals(0x08, row(60)[3 + 15].toInt() and 0x08)
    }

    @Test
    fun printRefusals() {
        val activity = startActivity()
        val printButton = activity.views().printButton

        printButton.performClick()
        // Empty QR content is refused at once, before any check of the connection.
        assertEquals("Entrez un contenu pour le QR code", ShadowToast.getTextOfLatestToast())

        activity.views().qrContentInput.setText("LOT-42")
        printButton.performClick()
        // With content but no printer the refusal arrives through the main looper, hence the wait.
        waitForMainLooper { ShadowToast.getTextOfLatestToast() == "Imprimante non connectée" }
    }

    @Test
    fun pairedBrotherPrintersKeepsBrotherAndQlNames() {
        grantBluetooth()
        shadowOf(adapter).setBondedDevices(
            setOf(
                pairedDevice("00:00:00:00:00:01", "QL-810W"),
                pairedDevice("00:00:00:00:00:02", "brother PT-P710BT"),
                pairedDevice("00:00:00:00:00:03", "Casque audio"),
                pairedDevice("00:00:00:00:00:04", null)
            )
        )
        // Of the four paired devices only the two printer names are kept; the headset and the
        // device with no name are dropped.
        val names = BrotherPrinterManager(app).getPairedBrotherPrinters().map { it.name }.sorted()
        assertEquals(listOf("QL-810W", "brother PT-P710BT"), names)
    }
}
