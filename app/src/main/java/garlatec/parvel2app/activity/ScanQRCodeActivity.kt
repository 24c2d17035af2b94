/*
 * Reuses the library's barcode capture screen with no changes of its own.
 */
package garlatec.parvel2app.activity

import com.journeyapps.barcodescanner.CaptureActivity

class ScanQRCodeActivity : CaptureActivity()
