/*
 * Animates a decoded image. The constructor reads the stream, shows frame 0 and starts a
 * background thread. That thread takes each next frame from the decoder, stores it in the shared
 * frame field, requests a redraw and sleeps for that frame's delay in milliseconds. onDraw paints
 * whatever frame holds, and finished() sets the volatile flag that ends the loop.
 */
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
	 * The frame shown now.
	 */
	private Bitmap frame;

	private Thread animationThread = null;
	
	/**
	 * Zero keeps the animation loop running; any other value stops it once the current sleep ends.
	 */
	public volatile int stopThread = 0;
	
	public void finished() {
		this.stopThread = 1;
	}

	float x = 0 , y = 0 ;
	public GIFView(Context context, InputStream is) {
		super(context);
		decode = new GIFDecode();
		decode.read(is);
		frame = decode.getFrame(0);
		setImageBitmap(frame);
		setScaleType(ScaleType.FIT_CENTER);
		animationThread = new Thread(this);
		animationThread.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the current frame.
		if (canvas != null && frame != null) {
			canvas.drawBitmap(frame, 0, 0, new Paint());
		}

	}

	public void drawImage() {
		frame = decode.next();
		setImageBitmap(frame);

	}

	
	@Override
	public void run() {
		while (this.stopThread == 0) {
			try {
				GIFDecode.GifFrame gf = decode.nextFrame();
				frame = gf.image;
				postInvalidate();
				// The sleep paces the animation, so each frame stays visible for its own delay.
				Thread.sleep(gf.delay);
			} catch (Exception ex) {

			}
		}
	}

}
