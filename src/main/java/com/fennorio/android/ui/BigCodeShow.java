/*
 * Shows a full-screen QR code: the "contentString" intent extra is encoded into an 800-pixel
 * bitmap by EncodingHandler, and tapping the image closes the screen.
 */
package com.fennorio.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fennorio.android.R;
import com.fennorio.android.zxing.encoding.EncodingHandler;
import com.google.zxing.WriterException;

public class BigCodeShow extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bigcodeshow);
		String contentString = getIntent().getStringExtra("contentString");
		ImageView bigcodeimg = (ImageView) findViewById(R.id.bigcodeimg);
		try {
			Bitmap qrCodeBitmap = EncodingHandler.createQRCode(contentString, 800);
			bigcodeimg.setImageBitmap(qrCodeBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		bigcodeimg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BigCodeShow.this.finish();
			}
		});
	}
}
