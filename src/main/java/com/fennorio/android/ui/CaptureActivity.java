/*
 * Takes a photo with the system camera into a fixed cache file, decodes a QR code from it with
 * ZXing, and opens CaptureResultActivity with the text under "checkcode". takePicture clears the
 * file and starts the camera. onActivityResult finishes on cancel, asks for a new shot when
 * nothing is found, or hands over the code and finishes. decode downsamples the photo before
 * converting it to luminance data.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.fennorio.android.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：用系统相机拍照，从照片中识别二维码，打开 CaptureResultActivity
 */
public class CaptureActivity extends BaseActivity {
    private static final int TAKE_PICTURE = 1;

    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setUpIndicator();

        // 相机应用把照片写到这个文件
        mPhotoFile = new File(getExternalCacheDir(), "capture.jpg");

        findViewById(R.id.capture_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // Starts the camera only on first creation. When the screen is recreated, the camera
        // launched earlier is still pending and its result returns to onActivityResult.
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    private void takePicture() {
        // An old photo is deleted so that the file holds only the coming shot.
        if (mPhotoFile.exists()) {
            mPhotoFile.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PICTURE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            // 取消拍照，回到上一页
            finish();
            return;
        }
        // A failed decode keeps this screen open, with its retake button, instead of finishing.
        String code = decode(mPhotoFile);
        if (code == null) {
            showToast("没有识别到二维码，请重新拍照");
            return;
        }
        Intent intent = new Intent(this, CaptureResultActivity.class);
        intent.putExtra("checkcode", code);
        startActivity(intent);
        finish();
    }

    /**
     * 识别照片中的二维码，没有时返回 null
     */
    private String decode(File file) {
        // 相机照片很大，缩到长边不超过 1600 像素再识别
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // Example: a 4000x3000 photo gets sample 4, since 4000/2=2000 is still above 1600 but
        // 4000/4=1000 is not. An unreadable file reports no size above 1600, so sample stays 1 and
        // the decode below returns null.
        while (Math.max(options.outWidth, options.outHeight) / sample > 1600) {
            sample *= 2;
        }
        // New options are needed, because inJustDecodeBounds on the old ones would again return no
        // bitmap.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are now copied into the array, so the bitmap's memory can be freed before
        // decoding.
        bitmap.recycle();

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER spends more time searching, which helps with a camera photo rather than a
        // clean scan.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException e) {
            // Any ReaderException (no code found, a bad checksum or a bad format) is reported as
            // null.
            return null;
        }
    }
}
