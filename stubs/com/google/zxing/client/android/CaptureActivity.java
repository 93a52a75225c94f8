// Stand-in for the camera QR code scanner, a device this build has no part of. A run delivers the
// scanned text as this activity's result: RESULT_OK with the extra "SCAN_RESULT".
package com.google.zxing.client.android;

import android.app.Activity;

/**
 * Sets no result, unlike ZXing's scanner, which returns the scanned text.
 */
public class CaptureActivity extends Activity {
}
