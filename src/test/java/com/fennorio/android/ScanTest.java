/*
 * Robolectric tests of reading a QR code from a photo. Home's scan entry opens the scan screen,
 * which asks the camera for a picture through startActivityForResult. The helper writes a bitmap
 * to the file that request names and delivers RESULT_OK by hand. The scan screen then either opens
 * the result screen on the decoded text or shows a toast and stays open. AppRun.server() runs
 * before each test.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.fennorio.android.ui.CaptureResultActivity;
import com.fennorio.android.zxing.encoding.EncodingHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** Home's scan entry opens the camera; the picture it takes is handed back to the scan screen. */
    private Activity photograph(Bitmap picture) throws Exception {
        Activity main = AppRun.main();
        main.findViewById(R.id.ll_home_scan).performClick();
        Activity scan = open(next(main));
        ShadowActivity.IntentForResult camera = AppRun.forResult(scan);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names its output file through the EXTRA_OUTPUT Uri, and no camera runs
        // here, so the test writes the picture to that path itself before answering.
        File photo = new File(((android.net.Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(photo);
        // PNG is lossless and ignores the quality argument, so every module of the QR code reaches
        // the decoder intact.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The data intent is null, so the scan screen can only find the photo at the path it chose
        // in its own request.
        shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return scan;
    }

    @Test
    public void aPictureOfAQrCodeOpensTheResultOnItsText() throws Exception {
        String url = "http://www.partnerapp.example/check?code=8812";
        // Encodes the URL as a 400-pixel QR code; the result intent must carry that exact text as
        // checkcode, and the result screen's WebView must load it.
        Activity scan = photograph(EncodingHandler.createQRCode(url, 400));
        Intent result = next(scan);
        assertEquals(CaptureResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(url, result.getStringExtra("checkcode"));
        WebView page = (WebView) open(result).findViewById(R.id.wv);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aPictureWithoutACodeOnlyTellsSo() throws Exception {
        // A plain white 400 by 400 bitmap holds no code, so decoding finds nothing; the screen
        // only toasts and does not finish, leaving room for another photo.
        Bitmap blank = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        Activity scan = photograph(blank);
        assertEquals("没有识别到二维码，请重新拍照", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }
}
