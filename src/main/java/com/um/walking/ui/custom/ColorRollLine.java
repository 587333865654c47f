package com.um.walking.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal strip of five colored bands that scrolls right by one pixel every 20 ms and wraps
 * around.
 */
public class ColorRollLine extends View {

	private static final int one = 0xff99cc00;
	private static final int two = 0xffaa66cc;
	private static final int three = 0xff33b5e5;
	private static final int four = 0xffffbb33;
	private static final int five = 0xffff4444;

	public volatile int OFFSET = 0;
	private int HEIGHT;
	private int WIDTH;
	private int LINE;

	private int[] color = new int[] { one, two, three, four, five };

	public volatile boolean isDrawing = false;

	private volatile Thread thread = null;

	private Paint paint = new Paint();
	private Paint paint1 = new Paint();
	private Paint paint2 = new Paint();
	private Paint paint3 = new Paint();
	private Paint paint4 = new Paint();
	private Paint paint5 = new Paint();

	public ColorRollLine(Context context) {
		super(context);
	}

	public ColorRollLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		HEIGHT = this.getHeight();
		WIDTH = this.getWidth();
		// Each band is a fifth of the width; a view narrower than 5 pixels gives LINE 0, and the
		// thread then resets OFFSET and rotates colors every tick.
		LINE = WIDTH / 5;
		paint.setColor(color[0]);
		canvas.drawRect(0, 0, OFFSET, HEIGHT, paint);
		paint1.setColor(color[1]);
		canvas.drawRect(OFFSET, 0, OFFSET + LINE, HEIGHT, paint1);
		paint2.setColor(color[2]);
		canvas.drawRect(OFFSET + LINE, 0, OFFSET + LINE * 2, HEIGHT, paint2);
		paint3.setColor(color[3]);
		canvas.drawRect(OFFSET + LINE * 2, 0, OFFSET + LINE * 3, HEIGHT, paint3);
		paint4.setColor(color[4]);
		canvas.drawRect(OFFSET + LINE * 3, 0, OFFSET + LINE * 4, HEIGHT, paint4);
		// The band filling the gap at the left reuses color[0], so the wrap shows the same color
		// on both ends.
		paint5.setColor(color[0]);
		canvas.drawRect(OFFSET + LINE * 4, 0, OFFSET + LINE * 5, HEIGHT, paint5);
	}

	public void startDrawing() {
		// Interrupting only wakes the old thread from sleep; it ends because it is no longer the
		// current thread, so only the new loop runs.
		while (null != thread) {
			thread.interrupt();
			thread = null;
		}
		isDrawing = true;
		thread = new UIUpdateThread();
		thread.start();
	}

	public void finishDrawing() {
		// The thread is not interrupted; it exits after its current sleep when it sees isDrawing
		// false or another thread in its place.
		isDrawing = false;
		thread = null;
	}

	public boolean isRunning() {
		return thread != null ? true : false;
	}

	/**
	 * Rotates the array right by one: {a,b,c,d,e} becomes {e,a,b,c,d}.
	 */
	private static void moveNum(int[] n) {
		int temp = n[n.length - 1];
		for (int i = n.length - 1; i > 0; i--) {
			n[i] = n[i - 1];
		}
		n[0] = temp;
	}

	class UIUpdateThread extends Thread {
		@Override
		public void run() {
			while (isDrawing && thread == this) {
				try {
					sleep(20);
					OFFSET++;
					// When the offset reaches a full band width it resets and the colors shift one
					// band, so the pattern looks continuous.
					if (OFFSET >= LINE) {
						OFFSET = 0;
						moveNum(color);
					}
					// Runs on a worker thread, so a redraw is requested through postInvalidate
					// rather than invalidate.
					postInvalidate();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
