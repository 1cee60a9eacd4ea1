/*
 * Reads a QR code either live from the camera or from an image picked from the gallery. The live
 * scan runs through the journeyapps CaptureManager on the DecoratedBarcodeView; it is set up from
 * the launching intent and receives every lifecycle callback this activity gets. For a picked
 * image, decodeQr runs ZXing's MultiFormatReader. On success it returns the text to the caller in
 * the "SCAN_RESULT" extra with RESULT_OK. Failed decodes show an alert and keep the scanner open.
 * The optional "QRCODE_SCAN_TYPE" extra only controls whether the button that closes the screen is
 * visible.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PictureUtil;

public class QRCodeScannerActivity extends BaseActivity {
    private static final String TAG = "QRCodeScannerActivity";

    private CaptureManager capture;
    /**
     * A value of 0, the default, shows btnShowQRCode, and any other value hides it.
     */
    private int mScanType = 0;

    DecoratedBarcodeView zxingBarcodeScanner;
    TextView textSelect;
    Toolbar toolbar;
    Button btnShowQRCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);
        zxingBarcodeScanner = findViewById(R.id.zxing_barcode_scanner);
        textSelect = findViewById(R.id.textSelect);
        toolbar = findViewById(R.id.toolbar);
        btnShowQRCode = findViewById(R.id.btnShowQRCode);
        btnShowQRCode.setOnClickListener(v -> finish());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Together with the default of 0, this leaves mScanType at 0 when the extra is missing.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("QRCODE_SCAN_TYPE")) {
            mScanType = getIntent().getExtras().getInt("QRCODE_SCAN_TYPE", 0);
        }

        if (mScanType == 0) {
            btnShowQRCode.setVisibility(View.VISIBLE);
        } else {
            btnShowQRCode.setVisibility(View.GONE);
        }
        // The picked image comes back through onActivityResult under request code 3.
        textSelect.setOnClickListener(v -> PictureUtil.launchInternalImageApp(this));
        capture = new CaptureManager(this, zxingBarcodeScanner);
        // CaptureManager takes its scan settings from the launching intent, restores saved state,
        // and then starts decoding camera frames.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    /**
     * Loads the file into a Bitmap and copies its ARGB pixels into an array of width times height
     * ints. A 1000x800 image, for example, needs 800,000 ints, or 3.2 MB beyond the bitmap. The
     * pixels are binarized with HybridBinarizer and decoded by MultiFormatReader, which tries
     * every format it supports, not only QR. The progress dialog is hidden on every exit.
     */
    private void decodeQr(String filePath) {
        Bitmap bMap = BitmapFactory.decodeFile(filePath, new BitmapFactory.Options());
        // decodeFile returns null when the path cannot be read or is not a decodable image.
        if (bMap == null) {
            showInvalidQr();
            hideProgressDialog();
            return;
        }
        int[] intArray = new int[bMap.getWidth() * bMap.getHeight()];
        bMap.getPixels(intArray, 0, bMap.getWidth(), 0, 0, bMap.getWidth(), bMap.getHeight());

        RGBLuminanceSource source = new RGBLuminanceSource(bMap.getWidth(), bMap.getHeight(), intArray);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        Reader reader = new MultiFormatReader();

        try {
            // decode throws when no code is found, and every exception ends in the same
            // invalid-code alert.
            String result = reader.decode(bitmap).getText();
            hideProgressDialog();
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", result);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            showInvalidQr();
            hideProgressDialog();
        }
    }

    /**
     * The alert leaves the activity open, so the user can scan again or pick another image.
     */
    private void showInvalidQr() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.wrong_qr_code))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    /**
     * The scanner view gets the key first, and only keys it does not consume reach the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return zxingBarcodeScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // image picked from the gallery
            case 3:
                // A cancelled picker can return no intent, and in that case no progress dialog is
                // shown.
                if (intent == null) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    showProgressDialog();
                    String filePath = PictureUtil.getPathFromInputStreamUri(this, intent.getData());
                    try {
                        // A large image can exhaust memory while the full-size bitmap and pixel
                        // array are allocated; that error ends in the same alert.
                        decodeQr(filePath);
                    } catch (OutOfMemoryError e) {
                        showInvalidQr();
                        hideProgressDialog();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow reports RESULT_CANCELED before closing with the transition.
            setResult(RESULT_CANCELED);
            finishWithAnimate();
        }
        return super.onOptionsItemSelected(item);
    }

}
