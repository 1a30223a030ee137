/*
 * Draws the adapter's numbers in a column around the centre line, with currentItem in the middle
 * and, when 3D is on, smaller neighbours toward the edges. A drag shifts the drawing by offset,
 * and each full item height turns currentItem by one step. Releasing snaps the wheel back and
 * reports the index to the listener. Item height is twice the text size, so text size and visible
 * count decide the measured height.
 */
package cn.garlefen.mysmartdemo.widget.timepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical wheel of the adapter's items: drag to turn it; the item on the centre line is the current one.
 */
public class WheelView extends View {

	public interface OnItemSelectedListener {
		void onItemSelected(int index);
	}

	private NumericWheelAdapter adapter;
	private OnItemSelectedListener listener;
	private int currentItem;
	private int itemsVisible = 5;
	private boolean cyclic = true;
	private boolean show3D = true;
	private String label;
	private float textSize;
	private int outTextColor = Color.GRAY;
	private int centerTextColor = Color.BLACK;
	private int lineCenterColor = Color.LTGRAY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downY;
	private float offset;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textSize = 18 * context.getResources().getDisplayMetrics().scaledDensity;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int index) {
		currentItem = index;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void setTextSize(int size) {
		textSize = size * getResources().getDisplayMetrics().scaledDensity;
		requestLayout();
	}

	public void setOutTextColor(int color) {
		outTextColor = color;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void setItemsVisible(int itemsVisible) {
		this.itemsVisible = itemsVisible;
		requestLayout();
	}

	public void show3D(boolean show3D) {
		this.show3D = show3D;
		invalidate();
	}

	public void setLineCenterColor(int color) {
		lineCenterColor = color;
		invalidate();
	}

	private float itemHeight() {
		return textSize * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With 18sp at scaled density 2, textSize is 36px and the item height 72px, so five
		// visible items ask for 360px; resolveSize may shrink that.
		int height = (int) (itemHeight() * itemsVisible);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float h = itemHeight();
		float centerY = getHeight() / 2f;
		// One extra row is drawn past each side so that items dragged halfway into view appear;
		// with five visible items, i runs from -3 to 3.
		for (int i = -itemsVisible / 2 - 1; i <= itemsVisible / 2 + 1; i++) {
			int index = currentItem + i;
			if (cyclic) {
				// The double modulo keeps negative indexes in range: with 60 items, index -2
				// becomes 58.
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + i * h + offset;
			boolean center = i == 0;
			// Scale falls with distance from the centre but never drops below half: in a 360px
			// view, 144px away gives 0.6, and 216px away gives 0.4, raised to 0.5.
			float scale = show3D ? Math.max(0.5f, 1 - Math.abs(y - centerY) / getHeight()) : 1;
			paint.setTextSize(textSize * scale);
			paint.setColor(center ? centerTextColor : outTextColor);
			String text = adapter.getItem(index) + (center && label != null ? label : "");
			// A third of the text size is added to the baseline so the glyphs sit roughly centred
			// on y.
			canvas.drawText(text, getWidth() / 2f, y + paint.getTextSize() / 3, paint);
		}
		paint.setColor(lineCenterColor);
		// The two lines frame the centre item, half an item height above and below the middle.
		canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, paint);
		canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				// Claiming the down event makes the rest of the gesture come to this view.
				return true;
			case MotionEvent.ACTION_MOVE:
				offset = event.getY() - downY;
				// Steps truncate toward zero. With a 72px item, a 150px drag down gives two steps:
				// currentItem drops by two and downY moves 144px, leaving an offset of 6.
				int steps = (int) (offset / itemHeight());
				if (steps != 0) {
					turn(-steps);
					downY += steps * itemHeight();
					offset = event.getY() - downY;
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				offset = 0;
				invalidate();
				if (listener != null) {
					// The listener is called on every release, even when the item did not change.
					listener.onItemSelected(currentItem);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void turn(int steps) {
		int count = adapter.getItemsCount();
		int index = currentItem + steps;
		// A non-cyclic wheel stops at the first and last items instead of wrapping.
		currentItem = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
	}
}
