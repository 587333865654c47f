/*
 * Draws a horizontal step indicator: connecting bars and numbered circles in the lower part of the
 * view, with step names along the top, each colored by the finished flag of a Step. Steps are
 * added with addStep, and nothing is drawn until at least one exists. Step is an inner class, so
 * each instance is created through a StepView and invalidates that view when finish or unFinish
 * changes it. The height defaults to three text lines when the layout does not fix it.
 */
package com.um.walking.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class StepView extends View {

	private ArrayList<Step> steps;

	private Paint paint;
	// 当前显示密度
	private float density;
	// 字体高度
	private int fontHeight;

	// 颜色
	private int green;
	private int lightGrey;
	private int grey;
	private int black;

	public StepView(Context context) {
		super(context);
		init();
	}

	public StepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StepView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		density = getResources().getDisplayMetrics().density;
		paint.setTextSize(16 * density);
		// The line height of 16dp text, rounded up; it sets the default height and positions the
		// labels.
		fontHeight = (int) Math.ceil(paint.descent() - paint.ascent());

		green = Color.parseColor("#afe200");
		lightGrey = Color.parseColor("#e2e2e2");
		grey = Color.parseColor("#999999");
		black = Color.parseColor("#333333");
	}

	public void addStep(Step step) {
		if (null == steps) {
			steps = new ArrayList<Step>();
		}
		steps.add(step);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 参数
		if (null != steps) {
			// step间进行数的连接的横线
			int b = (int) Math.ceil(getMeasuredHeight() - 5 * density);
			int l = (int) (15 * density);
			int t = (int) (b / 2 + 10 * density);
			int r = (int) (getMeasuredWidth() - 15 * density);
			int stepNum = steps.size();
			// The gap between circles; a single step has none.
			int stepGap = stepNum > 1 ? (r - l) / (stepNum - 1) : 0;
			int cx = l;
			int cy = (b - t) / 2 + t;
			int radius = b / 4;

			// The bar from circle i to circle i+1 takes the color of step i.
			for (int i = 0; i < stepNum - 1; i++) {
				Step step = steps.get(i);
				RectF rect = new RectF(stepGap * i + cx, t, stepGap * (i + 1) + cx, b);
				paint.setColor(step.isFinished() ? green : lightGrey);
				canvas.drawRoundRect(rect, 10, 10, paint);
			}

			// step图标
			paint.setColor(green);// 首个step默认绿色
			canvas.drawCircle(cx, cy, radius, paint);

			paint.setColor(Color.WHITE);
			float len = paint.measureText("1");
			canvas.drawText("1", cx - len / 2, fontHeight / 4 + cy, paint);
			// The circle at index i is colored by step i-1, so circle n (n of 2 or more) turns
			// green once step n-1 is finished, and the first circle is always green; the digit is
			// shifted left by fontHeight/4 rather than by its measured width.
			for (int i = 1; i < stepNum; i++) {
				Step step = steps.get(i - 1);
				paint.setColor(step.isFinished() ? green : lightGrey);
				canvas.drawCircle(stepGap * i + cx, cy, radius, paint);
				paint.setColor(step.isFinished() ? Color.WHITE : grey);
				canvas.drawText(i + 1 + "", stepGap * i + cx - fontHeight / 4, fontHeight / 4 + cy, paint);
			}

			// The first name starts at the left edge of the first circle, the last ends at the
			// right edge of its circle, and middle names are centered on their circles; with a
			// single step its name is drawn at both ends.
			Step step = steps.get(0);
			float length = paint.measureText(step.getName());
			int nameX = cx - radius;
			paint.setColor(step.isFinished() ? black : grey);
			canvas.drawText(step.getName(), nameX, fontHeight, paint);
			for (int i = 1; i < stepNum - 1; i++) {
				Step step1 = steps.get(i);
				length = paint.measureText(step1.getName());
				nameX = (int) (cx + stepGap * i - length / 2);
				paint.setColor(step1.isFinished() ? black : grey);
				canvas.drawText(step1.getName(), nameX, fontHeight, paint);
			}
			Step step1 = steps.get(stepNum - 1);
			length = paint.measureText(step1.getName());
			nameX = (int) (r - length) + radius;
			paint.setColor(step1.isFinished() ? black : grey);
			canvas.drawText(step1.getName(), nameX, fontHeight, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		return MeasureSpec.getSize(measureSpec);
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Unless the height is given EXACTLY, it is three font heights plus vertical padding,
			// capped at the spec size under AT_MOST.
			result = fontHeight * 3 + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	public void resetSteps() {
		if (null != steps) {
			for (Step step : steps) {
				// Setting the field directly avoids an invalidate for every step; the single
				// invalidate below redraws them all.
				step.isFinished = false;
			}
			invalidate();
		}
	}

	public class Step {
		private String name;
		private boolean isFinished;

		public Step(String name) {
			this.name = name;
		}

		String getName() {
			return name;
		}

		boolean isFinished() {
			return isFinished;
		}

		public void finish() {
			this.isFinished = true;
			invalidate();
		}

		public void unFinish() {
			this.isFinished = false;
			invalidate();
		}
	}
}
