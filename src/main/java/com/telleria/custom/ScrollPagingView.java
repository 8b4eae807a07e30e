/*
 * A vertical pager that stacks its children one page-height apart and moves between them by
 * scrolling its own content. onMeasure measures the children and counts pages, and onLayout stacks
 * them and snaps to the current page. Drags pass through onInterceptTouchEvent and onTouchEvent
 * into exec, which follows the finger and starts a Scroller animation on release. computeScroll
 * plays that animation, and onScrollChanged turns each position into a 0 to 1 progress value. The
 * listener hears about the first layout, about progress and about each completed page change.
 */
package com.telleria.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ScrollPagingView extends ViewGroup {
    private static final int SCROLL_TIME = 400;

    private OnScrollDonwOrUpListener listener;

    private Scroller mScroller;
    private int mTouchSlop;
    private int mStartY;
    private int mLastY;
    /**
     * Finger travel since the down event: positive when the finger moved down, negative when it
     * moved up.
     */
    private int mOffsetY;
    /**
     * Scroll offset of the current page's top, recorded at touch down and used as the zero point
     * for progress.
     */
    private float mCurrentTop;
    /**
     * Release distance needed to change page: 80dp converted to pixels for the screen density.
     */
    private int mSwitchDistance;
    private boolean isInitFinished = false;

    private int mItemHeight;
    private int mPageCount;
    private int mCurrentPage;
    private int mLastPage;

    private int mLeftMargin;
    private int mRightMargin;
    private int mTopMargin;
    private int mBottomMargin;

    public ScrollPagingView(Context context) {
        super(context);
        init();
    }

    public ScrollPagingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollPagingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 设置下滑或上滑的回调方法
     */
    public interface OnScrollDonwOrUpListener {

        /**
         * 当控件初始化完成后调用,只调用一次
         */
        void onInitFinished();

        /**
         * 当上划/下划程度改变的时候 调用
         * 
         * @param scrollSize
         *            0 ~ 1 0代表未划 1代表划完
         */
        void onScrollChanged(float scrollSize);

        /**
         * 当前页面切换完成后调用
         * 
         * @param index
         *            当前子控件索引
         */
        void onScrollFinished(int index);
    }

    /**
     * 设置下滑或上滑的回调方法
     * 
     * @param listener
     */
    public void setOnScrollDonwOrUpListener(
            OnScrollDonwOrUpListener listener) {
        this.listener = listener;
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mSwitchDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                80,
                getResources().getDisplayMetrics());
        mScroller = new Scroller(getContext());
        mCurrentPage = 0;
    }

    /**
     * Scroller方式设置当前页
     * 
     * @param index
     *            子控件索引
     * @param dt
     *            切换时间(单位:毫秒 ； 默认值为400,若为0则直接切换 ， 若改变 SCROLL_TIME 值则切换时间改变 )
     */
    public void setCurrentPage(int index, int dt) {
        // The index must be between 0 and the page count minus one; with no children, even index 0
        // throws.
        if (index < 0 || index >= mPageCount) {
            throw new IndexOutOfBoundsException("Index out of Bounds !");
        } else {
            mCurrentPage = index;
        }

        // Distance from the current scroll to the page top. With a measured height of 3000, three
        // pages, index 2 and a scroll of 400, it is 1000 * 2 - 400 = 1600.
        int tagetY = getMeasuredHeight() / mPageCount * mCurrentPage - getScrollY();

        if (!mScroller.isFinished())
            mScroller.abortAnimation();

        // A duration of 0 makes the next computeScroll jump straight to the page.
        mScroller.startScroll(getScrollX(), getScrollY(), getScrollX(), tagetY, dt);
        invalidate();
    }

    /**
     * Scroller 方式设置当前页
     * @param index 
     * 			子控件索引
     */
    public void setCurrentPage(int index) {
        setCurrentPage(index, SCROLL_TIME);
    }

    /**
     * 获得当前页的子控件索引
     * 
     * @return
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * 上次所在页面的子控件索引
     */
    public int getLastPage() {
        return mLastPage;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();

        // Children are placed only until the first listener notification; later layout passes
        // leave them where they are. Child i sits at i times its own measured height.
        for (int i = 0; i < count && !isInitFinished; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                child.layout(0, child.getMeasuredHeight() * i, right - left, child.getMeasuredHeight() * (i + 1));
            }

        }

        setCurrentPage(getCurrentPage(), 0);
        // The page height is the total height split evenly by the page count.
        mItemHeight = getMeasuredHeight() / mPageCount;
        // isInitFinished becomes true only when a listener is present, so onInitFinished fires
        // once, on the first layout after a listener is set.
        if (null != listener && !isInitFinished) {
            isInitFinished = true;
            listener.onInitFinished();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childCountHeight = 0;
        // Each page must be a ViewGroup with at most one direct child, and more than one child
        // throws. A single child asking for MATCH_PARENT width gets its layout width fixed to the
        // page's measured width.
        for (int i = 0, count = getChildCount(); i < count;) {
            getChildAt(i++).measure(widthMeasureSpec, heightMeasureSpec);
            if (((ViewGroup) getChildAt(i - 1)).getChildCount() == 1) {
                if (((ViewGroup) getChildAt(i - 1)).getChildAt(0).getLayoutParams().width == LayoutParams.MATCH_PARENT ) {
                    ((ViewGroup) getChildAt(i - 1)).getChildAt(0).getLayoutParams().width = getChildAt(i - 1).getMeasuredWidth();
                }
            }else if (((ViewGroup) getChildAt(i - 1)).getChildCount() > 1) {
                throw new IllegalAccessError("每个页面第一层只能有一个View");
            }
            childCountHeight += getChildAt(i - 1).getMeasuredHeight();
        }
        mPageCount = getChildCount();

        setMeasuredDimension(widthMeasureSpec, childCountHeight);

        mLeftMargin = getLeft();
        mTopMargin = getTop();
        mRightMargin = getRight();
        mBottomMargin = getRight();

        scrollTo(0, 0);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while an animation runs or has just ended.
        // postInvalidate requests another frame, so this runs again until the animation finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
            if (mScroller.isFinished() && null != listener) {
                // Comparing with mLastPage means a snap back to the same page reports no page
                // change.
                if (mLastPage != mCurrentPage) {
                    mLastPage = mCurrentPage;
                    listener.onScrollFinished(getCurrentPage());
                }
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Positions above the first page or below the top of the last page are ignored, which
        // skips the bounce region.
        if (mItemHeight + t > getMeasuredHeight() || t < 0) {
            return;
        }
        // Progress is measured from the page top at touch down. With pages 1000 high and a current
        // top of 1000, t = 1300 gives 0.3, and t = 700 gives -0.3, which becomes 0.7.
        float offset = (t - mCurrentTop) / mItemHeight;
        if (offset < 0) {
            offset = 1 + offset;
        }
        if (null != listener) {
            listener.onScrollChanged(offset);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
    	exec(ev);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Once a move is intercepted, exec never sees the down event, so it measures the
                // drag from the values recorded here.
                mLastY = (int) ev.getY();
                mStartY = (int) ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int newY = (int) ev.getY();
                final int grogression = Math.abs(newY - mStartY);
                // A vertical move past the touch slop takes the gesture from the children; shorter
                // moves still reach them, so taps keep working.
                if (grogression > mTouchSlop) {
                    return true;
                }
            }
            case MotionEvent.ACTION_UP: {

                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 滚动事件的执行方法
     * 
     * <pre>
     * 按下时记录起始位置并停止正在进行的滚动
     * 移动时跟随手指滚动
     * 抬起时 :
     *  1.超出顶部或底部时回弹
     *  2.偏移量为负 &gt;= mSwitchDistance时切换到下一页
     *  3.偏移量为正 &gt;= mSwitchDistance时切换到上一页
     *  4.其他情况下回到当前页
     * </pre>
     * 
     * @param ev
     */
    private void exec(MotionEvent ev) {

        final int mScrollX = getScrollX();
        final int mScrollY = getScrollY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mLastY = (int) ev.getY();
                mStartY = (int) ev.getY();
                mOffsetY = 0;
                mCurrentTop = getCurrentPage() * mItemHeight;

                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int newY = (int) ev.getY();
                // Y轴方向偏移量 以手指第一次按下为原点点
                mOffsetY = newY - mStartY;
                int deltaY = newY - mLastY;
                mLastY = newY;

                if (deltaY > 0 || deltaY < 0) {
                    // The content scrolls opposite to the finger: moving the finger down 10 pixels
                    // lowers the scroll offset by 10.
                    scrollBy(mScrollX, -deltaY);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                mLastY = 0;
                mStartY = 0;
                // On release, content dragged above the top scrolls back to 0.
                if (mScrollY < 0) {
                    mScroller.startScroll(mScrollX,
                            mScrollY,
                            mScrollX,
                            -mScrollY,
                            SCROLL_TIME);
                    invalidate();
                } else if (getMeasuredHeight() / getChildCount() + mScrollY > getMeasuredHeight()) {
                    // Past the last page, the view scrolls back so the last page fills it. With a
                    // total of 3000 over three children and a scroll of 2200, dy = -(1000 + 2200 -
                    // 3000) = -200, ending at 2000.
                    int dy = -(getMeasuredHeight() / getChildCount() + mScrollY - getMeasuredHeight());
                    mScroller.startScroll(mScrollX, mScrollY, mScrollX, dy, SCROLL_TIME);
                    invalidate();
                } else {
                    // A drag of at least mSwitchDistance moves one page: finger down goes to the
                    // previous page, finger up to the next, never past either end. Shorter drags
                    // return to the current page.
                    if (mOffsetY >= 0 && Math.abs(mOffsetY) >= mSwitchDistance && mCurrentPage > 0) {
                        mCurrentPage--;
                    } else if (mOffsetY <= 0 && Math.abs(mOffsetY) >= mSwitchDistance && mCurrentPage < mPageCount - 1) {
                        mCurrentPage++;
                    }

                    setCurrentPage(mCurrentPage);
                }
                break;
            }
            default:
                break;
        }
    }
}
