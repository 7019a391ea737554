package za.co.alletro.dash.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.google.zxing.Result

import me.dm7.barcodescanner.zxing.ZXingScannerView

class BarcodeScanningActivity : BaseActivity(), ZXingScannerView.ResultHandler {

    private lateinit var mScannerView: ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mScannerView = ZXingScannerView(this)   // Programmatically initialize the scanner view
        setContentView(mScannerView)

    }

    override fun onResume() {
        super.onResume()
        // The handler is set again on every resume because the camera is restarted each time.
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()          // Start camera on resume
    }

    override fun onPause() {
        super.onPause()
        // Releasing the camera on pause leaves it free for other apps.
        mScannerView.stopCamera()           // Stop camera on pause
    }

    override fun handleResult(rawResult: Result?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Scan Card Data")
        builder.setMessage(rawResult?.text)
        builder.setCancelable(true)

        // The result goes back only after the user confirms; a null scan text throws here.
        builder.setPositiveButton("Done") { _, _ ->
            intent = Intent()
            intent.putExtra("scannerValue", rawResult?.text!!)
            setResult(RESULT_OK, intent)
            finish()
        }
        // The scanner delivers one result per preview, so it must be resumed to scan again, also
        // when the dialog is left with back or an outside tap.
        builder.setNegativeButton("Scan again") { _, _ ->
            mScannerView.resumeCameraPreview(this)
        }
        builder.setOnCancelListener { mScannerView.resumeCameraPreview(this) }
        val alert: AlertDialog = builder.create()
        alert.show()
    }

}
