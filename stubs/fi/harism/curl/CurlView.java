package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the page-curl view library: the curl renderer is not rebuilt. A plain view that draws
 * the provider's bitmap of the current page scaled to the view, turns one page at a time without
 * animation and hands touches to the page events.
 */
public class CurlView extends View {

	public static final int SHOW_ONE_PAGE = 1;

	public interface BitmapProvider {
		Bitmap getBitmap(int width, int height, int index);
		int getBitmapCount();
	}

	public interface BookPageEvents {
		void goNewPage(int index);
		void startPageAnim();
		void endPageAnim();
		void onTouchDown(int x, int y);
		void onTouchUp(int x, int y);
	}

	private BitmapProvider provider;
	private BookPageEvents events;
	private int index;
	private Bitmap page;

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmapProvider(BitmapProvider provider) {
		this.provider = provider;
	}

	public void setPagesEvents(BookPageEvents events) {
		this.events = events;
	}

	/**
	 * The mode is ignored, and one page always shows.
	 */
	public void setViewMode(int mode) {
	}

	public int getCurrentIndex() {
		return index;
	}

	public void setCurrentIndex(int index) {
		this.index = index;
		onResume();
	}

	public void goNext() {
		turnTo(index + 1);
	}

	public void goPrevious() {
		turnTo(index - 1);
	}

	private void turnTo(int newIndex) {
		if (newIndex < 0 || newIndex >= provider.getBitmapCount())
			return;
		// Both animation callbacks fire together, before goNewPage, since nothing animates.
		events.startPageAnim();
		setCurrentIndex(newIndex);
		events.endPageAnim();
		events.goNewPage(newIndex);
	}

	public void onPause() {
	}

	/** Asks the provider for the current page again. */
	public void onResume() {
		page = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (page == null)
			page = provider.getBitmap(getWidth(), getHeight(), index);
		if (page != null)
			canvas.drawBitmap(page, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			events.onTouchDown((int) event.getX(), (int) event.getY());
		else if (event.getAction() == MotionEvent.ACTION_UP)
			events.onTouchUp((int) event.getX(), (int) event.getY());
		return true;
	}
}
