/*
 * Wraps an activity's whole content in a FrameLayout that the user can drag sideways to close the
 * activity. setActivityDecorView must run first: it moves the decor view's content into this
 * layout and stores the activity that computeScroll later closes. onInterceptTouchEvent takes over
 * horizontal drags beyond the touch slop unless they start on an ignored view, and onTouchEvent
 * then moves the content with scrollBy. On release, scrollFinish slides the content off screen or
 * scrollOrign slides it back. computeScroll drives the shared Scroller each frame and, once a
 * finishing scroll ends, calls finishNotAnim and recycles the shadow bitmap that dispatchDraw
 * paints at both edges.
 */
package com.telleria.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import cn.welletix.android.R;

import com.telleria.template.TempSlideFinishActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 实现方式:1、布局一个ViewGroup(建议不使用继承TextView)
 *          2、将需要监听滑动事件的界面的，setActivityDecorView(Activity act)-父布局
 * 用于实现右S滑关闭界面的布局      
 */
public class SlideFinishLayout extends FrameLayout {

	/**默认滚动动画时间*/
	private static final int DURATION_DEFAULT = 500;
	
	/**是否支持支持滑动事件*/
	private boolean supportSlide = true;
	
	/**是否支持右S滑事件*/
	private boolean supportRightSlide = true;
	
	/**是否支持左S滑*/
	private boolean supportLeftSlide = true;
	
	/**
	 * Activity passed to setActivityDecorView; computeScroll casts it to TempSlideFinishActivity
	 * when it closes the screen.
	 */
	private Activity act;
	private Scroller mScroller;
	private int mTouchSlop;// 系统判定为将要滑动的最小距离
	/**
	 * Distance the finger must travel from mStartX before a release closes the screen; onLayout
	 * replaces any value that is not above mTouchSlop.
	 */
	private int mFinishOffset;// 从右S滑认为要关闭屏幕的最小距离
	private int mStartX;// 起点x坐标
	private int mStartY;// 起点y坐标
	private int mLastX;// 中间点x坐标(onTouchEvent:记录上次的x坐标)
	/**
	 * Shadow image decoded in init; after the screen finishes it is recycled and set to null, and
	 * from then on dispatchDraw and scrollFinish skip it.
	 */
	private Bitmap mBitmap;
	private int mDuration;// 滑动动画持续时间
	/**
	 * Set by scrollFinish and cleared by scrollOrign; computeScroll reads it when the animation
	 * ends to decide whether to finish the activity.
	 */
	private boolean canFinish;// 屏幕是否可以关闭
	
	/**滑动排除控件列表*/
	private List<View> mIgnoredViews;

	public SlideFinishLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SlideFinishLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlideFinishLayout(Context context) {
		super(context);
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.shadow);
		mIgnoredViews = new ArrayList<>();
		canFinish = false;
		mDuration = DURATION_DEFAULT;
	}

	
	/**
	 * 设置layout到activity的DecorView中,使之监听activity滑动事件
	 * 与Template.SlideFinishActivity一同使用!
	 * @param act
	 */
	public void setActivityDecorView(Activity act){
		this.act=act;
		// Takes the decor view's first child out of the decor view, adds it to this layout, then
		// adds this layout to the decor view, so scrolling this layout moves the whole activity
		// content.
		ViewGroup decorView=(ViewGroup) act.getWindow().getDecorView();
		ViewGroup parentView=(ViewGroup) decorView.getChildAt(0);
		parentView.setBackgroundColor(Color.TRANSPARENT);
		decorView.removeView(parentView);
		this.addView(parentView);
		decorView.addView(this);
	}
	
	/**
	 * 设置判定为滑动事件的最小距离
	 * @param mTouchSlop
	 */
	public void setTouchSlop(int mTouchSlop) {
		this.mTouchSlop = mTouchSlop;
	}

	/**
	 * 获取判定为滑动事件的最小距离
	 * @return
	 */
	public int getTouchSlop(){
		return mTouchSlop;
	}
	
	/**
	 * 设置可以关闭Activity的偏移量!默认为屏幕宽度的一半,最小值为mTouchSlop
	 * @param finishOffset
	 */
	public void setFinishOffset(int finishOffset) {
		this.mFinishOffset = finishOffset;
	}

	/**
	 * 设置关闭Activity时,屏幕滚动动画时间!默认500
	 * @param duration 持续时间（单位毫秒）
	 */
	public void setDuration(int duration) {
		this.mDuration = duration;
	}

	/**
	 * 设置是否支持支持滑动事件
	 * @param supportSlide
	 */
	public void setSupportSlide(boolean supportSlide) {
		this.supportSlide = supportSlide;
	}
	
	/**
	 * 是否支持支持滑动事件
	 **/
	public boolean isSupportSlide() {
		return supportSlide;
	}

	/**
	 * 支持右S滑
	 */
	public boolean isSupportRightSlide() {
		return supportRightSlide;
	}

	/**
	 * 设置支持右S滑
	 */
	public void setSupportRightSlide(boolean supportRightSlide) {
		this.supportRightSlide = supportRightSlide;
	}

	/**
	 * 支持左S滑
	 */
	public boolean isSupportLeftSlide() {
		return supportLeftSlide;
	}

	/**
	 * 设置支持左S滑
	 */
	public void setSupportLeftSlide(boolean supportLeftSlide) {
		this.supportLeftSlide = supportLeftSlide;
	}
	

	/**
	 * 添加滑动时需要排除的控件!
	 * @param v 排除的view对象
	 */
	public void addmIgnoredViews(View v) {
		mIgnoredViews.add(v);
	}

	/**
	 * 移除滑动时排除的控件!
	 * @param v 排除的view对象
	 */
	public void removemIgnoredViews(View v) {
		mIgnoredViews.remove(v);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Any offset not above the slop, including the initial 0, becomes half the width; for
			// example, 540 for a layout 1080 pixels wide. This is rechecked on each layout change.
			if(mFinishOffset<=mTouchSlop){
				setFinishOffset(getWidth() / 2);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		int newX = (int) ev.getX();
		int newY = (int) ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastX = mStartX = 0;
			mLastX = mStartX = newX;
			mStartY = newY;
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向移动超过mTouchSlop时,判断是否拦截
			int deltaX = Math.abs(newX - mStartX);
			// Only horizontal travel past the slop is a candidate for interception; before that
			// the event falls through to FrameLayout and the children keep it.
			if (deltaX > mTouchSlop) {
				return containsRect(ev,newX,newY);
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Returns false when the touch lies in an ignored view. The exception is a ViewPager that
	 * cannot scroll further in the drag direction; for example, a pager on page 0 dragged right is
	 * passed over so this layout can take the swipe.
	 */
	private boolean containsRect(MotionEvent ev,int newX,int newY) {
		boolean result=false;
		Rect rect = new Rect();
		for (View v : mIgnoredViews) {
			v.getGlobalVisibleRect(rect);
			if (rect.contains((int) ev.getX(), (int) ev.getY())){
				if(v instanceof ViewPager){
					ViewPager viewPager=(ViewPager) v;
					boolean rightSlide = viewPager.getCurrentItem() == 0 && newX - mStartX >= 0;
					boolean leftSlide = viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1
							&& newX - mStartX <= 0;
					if(!rightSlide&&!leftSlide){
						return result;
					}else{
						continue;
					}
				}
				return result;
			}
		}
		// With sliding turned off, nothing is intercepted while the content is at rest, but
		// content that is already shifted can still be taken.
		if((!isSupportSlide()||(!isSupportLeftSlide()&&!isSupportRightSlide()))){
			if(Math.abs(getScrollX())==0){
				return super.onInterceptTouchEvent(ev);
			}
		}
		
		// A mostly vertical move is left to the children; a mostly horizontal one is intercepted
		// so onTouchEvent gets the rest of the gesture.
		if (Math.abs(newY - mStartY) > Math.abs(newX - mStartX)) {
			result = super.onInterceptTouchEvent(ev);
		} else {
			result=true;
		}
		return result;
	}

	/**
	 * 屏幕关闭时滑动手势函数
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if((!isSupportSlide()||(!isSupportLeftSlide()&&!isSupportRightSlide()))){
			if(Math.abs(getScrollX())==0){
				return super.onTouchEvent(event);
			}
		}
		int action = event.getAction();
		int newX = (int) event.getX();
		int deltaX = 0;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastX = mStartX = 0;
			mLastX = mStartX = newX;
			mStartY = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves use the change since the previous event, not since ACTION_DOWN, so each
			// scrollBy adds only the new travel.
			deltaX = newX - mLastX;
			// A drag in a disabled direction is passed on only while the content is at rest; once
			// the content is shifted, it can still be dragged back.
			if((!isSupportLeftSlide()&&deltaX<=0)||(!isSupportRightSlide()&&deltaX>=0)){
				if(Math.abs(getScrollX())==0){
					return super.onTouchEvent(event);
				}
			}
			mLastX = newX;
			if (Math.abs(newX - mStartX) > mTouchSlop) {
				// The scroll sign is opposite to the finger: moving right by 10 pixels calls
				// scrollBy(-10, ...), which lowers scrollX and shifts the content right.
				scrollBy(-deltaX, getScrollY());
			}
			break;
		case MotionEvent.ACTION_UP:
			// On release, the total travel since ACTION_DOWN is compared with mFinishOffset: with
			// an offset of 540, a 600-pixel drag finishes the screen and a 300-pixel drag slides
			// back.
			deltaX = newX - mStartX;
			if((!isSupportLeftSlide()&&deltaX<=0)||(!isSupportRightSlide()&&deltaX>=0)){
				if(Math.abs(getScrollX())==0){
					return super.onTouchEvent(event);
				}
			}
			if (Math.abs(deltaX) >= mFinishOffset) {
				scrollFinish(deltaX);
			} else {
				if (Math.abs(getScrollX()) > 0) {
					scrollOrign();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			scrollOrign();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Scrolls the content plus one shadow width fully off screen. For a width of 1080 and a
	 * 20-pixel bitmap, a right drag from scrollX -600 gives w = 480 and dist = -500, ending at
	 * -1100; a left drag from 600 gives dist = 500, ending at 1100.
	 */
	private void scrollFinish(int deltaX) {
		canFinish = true;
		int startX = getScrollX();
		int startY = getScrollY();
		int w = getScrollX() + getWidth();
		int bitmapWidth = 0;
		if (null != mBitmap && !mBitmap.isRecycled()) {
			bitmapWidth = mBitmap.getWidth();
		}

		int dist = 0;
		if (deltaX > 0) {
			dist = -(w + bitmapWidth);
		} else {
			dist = -getScrollX() + getWidth() + bitmapWidth;
		}

		int dy = getScrollY();
		mScroller.startScroll(startX, startY, dist, dy, mDuration);
		postInvalidate();
	}

	/**
	 * Animates scrollX back to 0 and clears canFinish so that computeScroll will not close the
	 * activity.
	 */
	private void scrollOrign() {
		canFinish = false;
		int startX = getScrollX();
		int startY = getScrollY();
		int dx = -getScrollX();
		int dy = getScrollY();
		mScroller.startScroll(startX, startY, dx, dy, mDuration);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
			// This branch runs on the frame where the Scroller reaches its end; on the next call
			// computeScrollOffset returns false, so the activity is finished once.
			if (mScroller.isFinished()) {
				if (canFinish) {
					((TempSlideFinishActivity) act).finishNotAnim();
					if (null != mBitmap) {
						if (!mBitmap.isRecycled()) {
							mBitmap.recycle();
						}
						mBitmap = null;
					}
				}
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The shadows are drawn after the children, so they are painted over them.
		super.dispatchDraw(canvas);
		if (null != mBitmap && !mBitmap.isRecycled()) {

			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			Matrix matrix = new Matrix();
			// Left copy: shifted one bitmap width left so it ends at x = 0, and stretched 100
			// times vertically about its centre.
			matrix.setTranslate(-mBitmap.getWidth(), 0f);
			matrix.preScale(1, 100, mBitmap.getWidth() / 2,mBitmap.getHeight() / 2);
			canvas.drawBitmap(mBitmap, matrix, paint);

			matrix.reset();
			// Right copy: rotated 180 degrees so it faces the other way, and placed to start at x
			// = getWidth().
			matrix.setTranslate(getWidth(), 0f);
			matrix.preRotate(180, mBitmap.getWidth() / 2,mBitmap.getHeight() / 2);
			matrix.preScale(1, 100, mBitmap.getWidth() / 2,mBitmap.getHeight() / 2);
			canvas.drawBitmap(mBitmap, matrix, paint);
		}
	}

}
