package com.velbetix.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import java.io.InputStream;

public class GIFView extends ImageView implements Runnable {

	private GIFDecode decode;

	/**
	 * The background bitmap of an image.
	 */
	private Bitmap bmb;

	private Thread t = null;
	
	public volatile int stopThread = 0;
	
	public void finished() {
		this.stopThread = 1;
	}

	float x = 0 , y = 0 ;
	public GIFView(Context context, InputStream is) {
		super(context);
		decode = new GIFDecode();
		decode.read(is);
		bmb = decode.getFrame(0);
		setImageBitmap(bmb);
		setScaleType(ScaleType.FIT_CENTER);
		t = new Thread(this);
		t.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the current frame.
		if (canvas != null && bmb != null) {
			canvas.drawBitmap(bmb, 0, 0, new Paint());
		}

	}

	public void drawImage() {
		bmb = decode.next();
		setImageBitmap(bmb);

	}

	
	@Override
	public void run() {
		while (this.stopThread == 0) {
			try {
				GIFDecode.GifFrame gf = decode.nextFrame();
				bmb = gf.image;
				postInvalidate();
				Thread.sleep(gf.delay);
			} catch (Exception ex) {

			}
		}
	}

}
