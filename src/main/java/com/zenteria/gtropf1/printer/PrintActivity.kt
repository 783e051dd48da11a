/*
 * Lets the user connect to a paired Bluetooth label printer, compose a QR label from two text
 * fields and a shape choice, preview it and print it. The connect button checks runtime
 * permissions, either directly or through the permission launcher, then shows a list of paired
 * devices and hands the chosen one to BrotherPrinterManager.connect. The manager reports its state
 * through onStateChanged, which drives the status text, the connect button label and whether
 * printing is enabled. Each text or format change rebuilds the config in getCurrentLabelConfig and
 * redraws the preview, and printing uses the same config.
 */
package com.zenteria.gtropf1.printer

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zenteria.gtropf1.databinding.ActivityPrintBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrintActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrintBinding
    private lateinit var printerManager: BrotherPrinterManager

    /**
     * Registered as a property initializer so it exists before the activity starts. The callback
     * receives a map from permission to grant result, and an empty map counts as all granted
     * because all() is true on an empty collection.
     */
    private val bluetoothPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        if (allGranted) {
            showPrinterSelectionDialog()
        } else {
            Toast.makeText(this, "Permissions Bluetooth requises", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrintBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The manager must exist before setupPrinterCallbacks assigns onStateChanged on it. The
        // updatePreview call that follows draws an initial preview only if the QR field already
        // holds text.
        printerManager = BrotherPrinterManager(this)

        setupUI()
        setupPrinterCallbacks()
        updatePreview()
    }

    private fun setupUI() {
        binding.connectButton.setOnClickListener {
            // Only the Connected state makes this a disconnect button. In Disconnected, Connecting
            // or Error, a tap starts a new permission check and device choice.
            if (printerManager.state is BrotherPrinterManager.PrinterState.Connected) {
                lifecycleScope.launch {
                    printerManager.disconnect()
                }
            } else {
                checkPermissionsAndConnect()
            }
        }

        binding.printButton.setOnClickListener {
            printLabel()
        }

        // Preview updates (QR content, text, format)
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePreview()
            }
        }

        binding.qrContentInput.addTextChangedListener(textWatcher)
        binding.labelTextInput.addTextChangedListener(textWatcher)

        binding.formatRadioGroup.setOnCheckedChangeListener { _, _ ->
            updatePreview()
        }
    }

    private fun setupPrinterCallbacks() {
        printerManager.onStateChanged = { state ->
            runOnUiThread {
                when (state) {
                    is BrotherPrinterManager.PrinterState.Disconnected -> {
                        binding.printerStatus.text = "Imprimante: Non connectée"
                        binding.connectButton.text = "Connecter imprimante"
                        binding.printButton.isEnabled = false
                        binding.progressIndicator.visibility = View.GONE
                    }
                    is BrotherPrinterManager.PrinterState.Connecting -> {
                        binding.printerStatus.text = "Connexion en cours..."
                        binding.progressIndicator.visibility = View.VISIBLE
                    }
                    is BrotherPrinterManager.PrinterState.Connected -> {
                        binding.printerStatus.text = "Imprimante: ${state.deviceName}"
                        binding.connectButton.text = "Déconnecter"
                        binding.printButton.isEnabled = true
                        binding.progressIndicator.visibility = View.GONE
                    }
                    is BrotherPrinterManager.PrinterState.Error -> {
                        binding.printerStatus.text = "Erreur: ${state.message}"
                        binding.progressIndicator.visibility = View.GONE
                        Toast.makeText(this, state.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun checkPermissionsAndConnect() {
        // From API 31, Bluetooth access uses the runtime CONNECT and SCAN permissions. Older
        // versions use the legacy Bluetooth permissions plus fine location.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        // Only the permissions not yet granted are requested. If none are missing, the dialog
        // opens at once without a system prompt.
        val missingPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isEmpty()) {
            showPrinterSelectionDialog()
        } else {
            bluetoothPermissionLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    private fun showPrinterSelectionDialog() {
        if (!printerManager.isBluetoothEnabled()) {
            Toast.makeText(this, "Veuillez activer le Bluetooth", Toast.LENGTH_LONG).show()
            return
        }

        // Only devices already paired in system settings are offered, and no discovery scan is
        // started here.
        val pairedDevices = printerManager.getAllPairedDevices()
        if (pairedDevices.isEmpty()) {
            Toast.makeText(
                this,
                "Aucun appareil appairé. Appairez d'abord l'imprimante dans les paramètres Bluetooth.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Reading the device name can throw SecurityException without Bluetooth permission, so the
        // entry falls back to the bare address. A null name becomes "Inconnu (address)".
        val deviceNames = pairedDevices.map {
            try {
                "${it.name ?: "Inconnu"} (${it.address})"
            } catch (e: SecurityException) {
                it.address
            }
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Sélectionner l'imprimante")
            .setItems(deviceNames) { _, which ->
                connectToPrinter(pairedDevices[which])
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun connectToPrinter(device: BluetoothDevice) {
        lifecycleScope.launch {
            printerManager.connect(device)
        }
    }

    private fun getCurrentLabelConfig(): LabelGenerator.LabelConfig {
        // Null text becomes an empty string, so the config never holds null and the emptiness
        // checks below behave the same for both.
        val qrContent = binding.qrContentInput.text?.toString() ?: ""
        val labelText = binding.labelTextInput.text?.toString() ?: ""
        // Any id that matches neither button, including -1 when nothing is checked, selects
        // SQUARE.
        val format = when (binding.formatRadioGroup.checkedRadioButtonId) {
            binding.formatCircle.id -> LabelFormat.CIRCLE
            binding.formatRectangle.id -> LabelFormat.RECTANGLE
            else -> LabelFormat.SQUARE
        }

        return LabelGenerator.LabelConfig(
            qrContent = qrContent,
            labelText = labelText,
            format = format
        )
    }

    private fun updatePreview() {
        val config = getCurrentLabelConfig()
        // With empty QR content the previous bitmap stays on screen, so clearing the field does
        // not clear the preview.
        if (config.qrContent.isNotEmpty()) {
            val preview = LabelGenerator.generatePreview(config)
            binding.previewImage.setImageBitmap(preview)
        }
    }

    private fun printLabel() {
        val config = getCurrentLabelConfig()
        // This check rejects empty QR content before any bitmap is generated or sent.
        if (config.qrContent.isEmpty()) {
            Toast.makeText(this, "Entrez un contenu pour le QR code", Toast.LENGTH_SHORT).show()
            return
        }

        // The print button stays disabled while a job runs, so repeated taps cannot queue further
        // prints. It is re-enabled after any result, success or error.
        binding.progressIndicator.visibility = View.VISIBLE
        binding.printButton.isEnabled = false

        lifecycleScope.launch {
            // The coroutine belongs to lifecycleScope, so it is cancelled if the activity is
            // destroyed mid-print and its UI updates then do not run.
            val labelBitmap = LabelGenerator.generate(config)
            val result = printerManager.print(labelBitmap)

            runOnUiThread {
                binding.progressIndicator.visibility = View.GONE
                binding.printButton.isEnabled = true

                // A successful print shows a short toast, and an error shows the manager's message
                // as a long toast.
                when (result) {
                    is BrotherPrinterManager.PrintResult.Success -> {
                        Toast.makeText(this@PrintActivity, "Impression réussie !", Toast.LENGTH_SHORT).show()
                    }
                    is BrotherPrinterManager.PrintResult.Error -> {
                        Toast.makeText(this@PrintActivity, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // lifecycleScope is cancelled by now, so the disconnect runs in a scope of its own.
        CoroutineScope(Dispatchers.IO).launch {
            // This scope is not tied to the activity, so the disconnect keeps running after the
            // activity is gone.
            printerManager.disconnect()
        }
    }
}
