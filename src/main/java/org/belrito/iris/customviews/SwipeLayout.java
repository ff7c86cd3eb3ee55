/*
 * Implements a row container that drags a front child sideways with ViewDragHelper to uncover a
 * back child. Child 0 is the uncovered view and child 1 the content. onMeasure takes the swipe
 * distance from child 0's width, and onLayout parks child 0 just past the content's edge.
 * onInterceptTouchEvent and onTouchEvent decide whether a gesture belongs to the row or to a
 * scrolling parent before passing it to the helper. The helper's callback clamps positions, moves
 * both children together and reports open or close. open and close animate the content, and
 * computeScroll advances that animation each frame.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Needs exactly two children, both ViewGroups, because onLayout checks this and the getters cast
 * them.
 */
public class SwipeLayout extends FrameLayout
{

   /**
    * Called from onViewPositionChanged whenever a move leaves the content exactly at the open or
    * closed spot, so a callback can repeat while a drag rests at either end.
    */
   public static interface SwipeListener
   {

      void onSwipeOpen(SwipeLayout swipeLayout);

      void onSwipeClose(SwipeLayout swipeLayout);
   }

   /**
    * Derived only from the content view's position by getSwipStatus; Middle means partway between
    * the two ends.
    */
   public enum SwipeStatus
   {
      Middle, Open, Close
   }

   /**
    * With modeRight, which is the value mode holds here, the content slides left and the bottom
    * view sits beyond the right edge; modeLeft mirrors this.
    */
   private final int modeLeft = 2001;
   private final int modeRight = 2002;
   private int mode = modeRight;
   private SwipeListener swipeListener;
   /**
    * Set in onMeasure; while it is 0, the open and closed positions coincide and getSwipStatus
    * reports Close.
    */
   private int swipeWidth = 0;
   private GestureDetector gestureDetector;
   private ViewDragHelper dragHelper;
   private boolean swipeEnabled = true;
   /**
    * True once a descendant of the showing side consumed the down event; it blocks interception
    * until up or cancel, so that child keeps its click.
    */
   private boolean touchOnContent = false;
   /**
    * -1 marks that onTouchEvent has not recorded a down position for the current gesture.
    */
   private float downX = -1;
   private float downY = -1;
   private ViewDragHelper.Callback dragCallback;

   public SwipeLayout(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public SwipeLayout(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener());
      dragCallback = new ViewDragHelper.Callback() {

         @Override
         public boolean tryCaptureView(View child, int pointerId)
         {
            // Only the two children can be captured, so a drag that starts on either one moves the
            // pair.
            if (child == getContentView() || child == getBottomView())
               return true;
            return false;
         }

         @Override
         public int getViewHorizontalDragRange(View child)
         {
            // A nonzero range lets the helper capture a drag once the touch slop is crossed.
            return swipeWidth;
         }
         
         @Override
         public int getViewVerticalDragRange(View child)
         {
            return swipeWidth;
         }

         @Override
         public int clampViewPositionVertical(View child, int top, int dy)
         {
            // Vertical movement is always pinned to the top padding, so drags are horizontal only.
            return getPaddingTop();
         }

         @Override
         public int clampViewPositionHorizontal(View child, int left, int dx)
         {
            // Keeps the content between closed and fully open: with modeRight, padding 0 and
            // swipeWidth 200, left stays in [-200, 0], so a drag to -250 gives -200 and one to 30
            // gives 0.
            if (child == getContentView())
            {
               switch (mode)
               {
                  case modeLeft:
                     if (left < getPaddingLeft())
                        return getPaddingLeft();
                     if (left > getPaddingLeft() + swipeWidth)
                        return getPaddingLeft() + swipeWidth;
                     break;
                  case modeRight:
                     if (left > getPaddingLeft())
                        return getPaddingLeft();
                     if (left < getPaddingLeft() - swipeWidth)
                        return getPaddingLeft() - swipeWidth;
                     break;
               }
            }
            else if (child == getBottomView())
            {
               switch (mode)
               {
                  case modeLeft:
                     if (left > getPaddingLeft())
                        return getPaddingLeft();
                     break;
                  case modeRight:
                     if (left < getMeasuredWidth() - swipeWidth)
                        return getMeasuredWidth() - swipeWidth;
                     break;
               }
            }
            return left;
         }

         @Override
         public void onViewReleased(View releasedChild, float xvel, float yvel)
         {
            // A release with zero velocity while partway snaps closed; otherwise the sign of the
            // horizontal velocity picks the end.
            super.onViewReleased(releasedChild, xvel, yvel);
            if (releasedChild == getContentView() || releasedChild == getBottomView())
            {
               if (isFloatEqual(xvel, 0) && getSwipStatus() == SwipeStatus.Middle)
                  close();
               // With modeRight a rightward fling closes and a leftward fling opens; modeLeft
               // reverses this.
               if (xvel > 0)
               {
                  if (mode == modeLeft)
                     open();
                  else
                     close();
               }
               if (xvel < 0)
               {
                  if (mode == modeLeft)
                     close();
                  else
                     open();
               }
            }
            invalidate();
         }

         @Override
         public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
         {
            // Keeps the children locked together by giving the other one the same offset.
            if (changedView == getContentView())
               getBottomView().offsetLeftAndRight(dx);
            else if (changedView == getBottomView())
            {
               getContentView().offsetLeftAndRight(dx);
               getContentView().offsetTopAndBottom(dy);
            }
            // Run on every step so the bottom view hides as soon as the content reaches the closed
            // spot.
            updateBottomVisibility();
            SwipeStatus status = getSwipStatus();
            if (status == SwipeStatus.Open && swipeListener != null)
               swipeListener.onSwipeOpen(SwipeLayout.this);
            if (status == SwipeStatus.Close && swipeListener != null)
               swipeListener.onSwipeClose(SwipeLayout.this);
            invalidate();
         }
      };
      dragHelper = ViewDragHelper.create(this, dragCallback);
   }

   public void setSwipeEnabled(boolean enabled)
   {
      this.swipeEnabled = enabled;
   }

   public void setSwipeListener(SwipeListener swipeListener)
   {
      this.swipeListener = swipeListener;
   }

   @Override
   public void computeScroll()
   {
      super.computeScroll();
      // continueSettling advances an animation started by smoothSlideViewTo and returns true while
      // the view is still moving, so another frame is requested.
      if (dragHelper.continueSettling(true))
         ViewCompat.postInvalidateOnAnimation(this);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      if (getChildCount() != 2)
         throw new IllegalStateException("Two view are required");
      if (!(getChildAt(0) instanceof ViewGroup) || !(getChildAt(1) instanceof ViewGroup))
         throw new IllegalArgumentException("view not instance of ViewGroup");
      int left = getPaddingLeft();
      int top = getPaddingTop();
      // The content fills the full measured width from the left padding.
      int right = left + getMeasuredWidth();
      int bottom = top + getMeasuredHeight();
      getContentView().layout(left, top, right, bottom);
      // With modeRight the bottom view starts where the content ends; e.g. padding 0, width 1080
      // and swipeWidth 200 place it at 1080 to 1280.
      if (mode == modeLeft)
         left = left - swipeWidth;
      else if (mode == modeRight)
         left = right;
      right = left + getBottomView().getMeasuredWidth();
      getBottomView().layout(left, top, right, bottom);
      // The content is already child 1, so this keeps the order the getters rely on and draws the
      // content above the bottom view.
      bringChildToFront(getContentView());
      // Each layout pass puts the content back at the closed spot, so an open row shows closed
      // afterwards.
      updateBottomVisibility();
   }

   private boolean isFloatEqual(float v1, float v2)
   {
      // The tolerance is so small that this amounts to exact equality; it is used for zero
      // velocity and the -1 markers.
      return Math.abs(v1 - v2) <= 1e-8f;
   }

   private void updateBottomVisibility()
   {
      ViewGroup bottomView = getBottomView();
      // INVISIBLE rather than GONE keeps the bottom view laid out while hidden.
      if (getSwipStatus() == SwipeStatus.Close)
      {
         if (bottomView.getVisibility() != View.INVISIBLE)
            bottomView.setVisibility(View.INVISIBLE);
      }
      else if (bottomView.getVisibility() != View.VISIBLE)
         bottomView.setVisibility(View.VISIBLE);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // super.onMeasure has measured the children by now, so the bottom view's width is available
      // as the swipe distance.
      swipeWidth = getBottomView().getMeasuredWidth();
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev)
   {
      // A disabled row intercepts everything, and onTouchEvent then consumes it, so its children
      // get no touches.
      if (!isItemEnabled())
         return true;
      if (!swipeEnabled)
         return false;
      switch (ev.getActionMasked())
      {
         case MotionEvent.ACTION_DOWN:
            // Probes the side currently showing; in Middle the flag keeps its last value, which up
            // or cancel has reset.
            SwipeStatus status = getSwipStatus();
            if (status == SwipeStatus.Close)
               touchOnContent = findTouchedView(getContentView(), ev) != null;
            else if (status == SwipeStatus.Open)
               touchOnContent = findTouchedView(getBottomView(), ev) != null;
            break;
         case MotionEvent.ACTION_MOVE:
            break;
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:
            touchOnContent = false;
            break;
      }
      if (touchOnContent)
         return false;
      // Otherwise the helper intercepts only once a move passes its touch slop.
      return dragHelper.shouldInterceptTouchEvent(ev);
   }

   private boolean isItemEnabled()
   {
      // Walks up to the nearest AdapterView and asks its adapter whether this row's position is
      // enabled; with no AdapterView or no adapter the row counts as enabled.
      if (isEnabled())
      {
         AdapterView adapterView = null;
         ViewParent parent = getParent();
         while (parent != null)
         {
            if (parent instanceof AdapterView)
            {
               adapterView = (AdapterView) parent;
               break;
            }
            parent = parent.getParent();
         }
         if (adapterView != null)
         {
            Adapter adapter = adapterView.getAdapter();
            if (adapter != null)
            {
               int itemPosition = adapterView.getPositionForView(this);
               if (adapter instanceof BaseAdapter)
               {
                  BaseAdapter baseAdapter = (BaseAdapter) adapter;
                  return baseAdapter.isEnabled(itemPosition);
               }
               else if (adapter instanceof ListAdapter)
               {
                  ListAdapter listAdapter = (ListAdapter) adapter;
                  return listAdapter.isEnabled(itemPosition);
               }
            }
         }
         return true;
      }
      else
         return false;
   }

   /**
    * Hands the event to the group's own onTouchEvent first, then checks children from last to
    * first, so the topmost-drawn one wins. Groups are searched recursively, and leaves are
    * hit-tested in screen coordinates. Every probe calls onTouchEvent, so probed views really
    * receive the event.
    */
   private View findTouchedView(ViewGroup parent, MotionEvent event)
   {
      if (parent == null)
         return null;
      if (parent.onTouchEvent(event))
         return parent;
      for (int i = parent.getChildCount() - 1; i >= 0; i--)
      {
         View v = parent.getChildAt(i);
         if (v instanceof ViewGroup)
         {
            View touched = findTouchedView((ViewGroup) v, event);
            if (touched != null)
               return touched;
         }
         else
         {
            if (v == null)
               continue;
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            // Strict comparisons exclude touches exactly on a view's edges.
            if (event.getRawX() > left && event.getRawX() < left + v.getWidth() && event.getRawY() > top && event.getRawY() < top + v.getHeight())
               if (v.onTouchEvent(event))
                  return v;
         }
      }
      return null;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      if (!isItemEnabled())
         return true;
      if (!swipeEnabled)
         return super.onTouchEvent(event);
      int action = event.getActionMasked();
      ViewParent parent = getParent();
      // The detector sees every event, so taps and long presses are still recognised even though
      // this method consumes the stream.
      gestureDetector.onTouchEvent(event);
      SwipeStatus status = getSwipStatus();
      // The showing side gets pressed feedback; in Middle there is none.
      ViewGroup view = null;
      if (status == SwipeStatus.Close)
         view = getContentView();
      else if (status == SwipeStatus.Open)
         view = getBottomView();
      switch (action)
      {
         case MotionEvent.ACTION_DOWN:
            dragHelper.processTouchEvent(event);
            parent.requestDisallowInterceptTouchEvent(true);
            downX = event.getRawX();
            downY = event.getRawY();
            if (view != null)
               view.setPressed(true);
            return true;
         case MotionEvent.ACTION_MOVE:
            // A move with no recorded down is rewritten in place as a down and given to the helper
            // so it has a start point.
            if (isFloatEqual(downX, -1) || isFloatEqual(downY, -1))
            {
               event.setAction(MotionEvent.ACTION_DOWN);
               dragHelper.processTouchEvent(event);
               parent.requestDisallowInterceptTouchEvent(true);
               downX = event.getRawX();
               downY = event.getRawY();
               return true;
            }
            float slidingX = event.getRawX() - downX;
            float slidingY = event.getRawY() - downY;
            // Angle of the move from horizontal: dx 10 and dy 10 give tan 1, that is 45 degrees,
            // above the limit; dx 0 gives an infinite ratio, that is 90 degrees.
            float tangle = Math.abs(slidingY / slidingX);
            tangle = (float) Math.toDegrees(Math.atan(tangle));
            boolean returnValue = false;
            // With modeRight a closed row accepts leftward moves and an open row rightward ones;
            // Middle accepts any direction.
            if (mode == modeRight)
               if (status == SwipeStatus.Open && slidingX > 0 || status == SwipeStatus.Close && slidingX < 0)
                  returnValue = true;
            if (mode == modeLeft)
               if (status == SwipeStatus.Open && slidingX < 0 || status == SwipeStatus.Close && slidingX > 0)
                  returnValue = true;
            if (returnValue || status == SwipeStatus.Middle)
               returnValue = true;
            else
               returnValue = false;
            // Steep or wrong-way moves return false and let the parent intercept again, so a list
            // can scroll.
            if (tangle > 30 || !returnValue)
            {
               parent.requestDisallowInterceptTouchEvent(false);
               return false;
            }
            if (view != null)
               view.setPressed(false);
            parent.requestDisallowInterceptTouchEvent(true);
            dragHelper.processTouchEvent(event);
            break;
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:
            // Clears the markers so the next gesture records a fresh start.
            downX = -1;
            downY = -1;
            if (view != null)
               view.setPressed(false);
            // fall through
         default:
            // Reached for up, cancel and any other action such as extra pointers, which all go to
            // the helper.
            parent.requestDisallowInterceptTouchEvent(true);
            dragHelper.processTouchEvent(event);
            break;
      }
      return true;
   }

   /**
    * Close when the content sits at the padding origin; Open when it is exactly swipeWidth away on
    * either axis; otherwise Middle. With padding 0 and swipeWidth 200, left -200 is Open and -120
    * is Middle.
    */
   public SwipeStatus getSwipStatus()
   {
      int contentLeft = getContentView().getLeft();
      int contentTop = getContentView().getTop();
      if (contentLeft == getPaddingLeft() && contentTop == getPaddingTop())
         return SwipeStatus.Close;
      if (contentLeft == getPaddingLeft() - swipeWidth || contentLeft == getPaddingLeft() + swipeWidth || contentTop == getPaddingTop() - swipeWidth
            || contentTop == getPaddingTop() + swipeWidth)
         return SwipeStatus.Open;
      return SwipeStatus.Middle;
   }

   public void open()
   {
      int left = getPaddingLeft();
      if (mode == modeRight)
         left = getPaddingLeft() - swipeWidth;
      else if (mode == modeLeft)
         left = getPaddingLeft() + swipeWidth;
      int top = getPaddingTop();
      // Only the content is animated; onViewPositionChanged drags the bottom view along, and
      // computeScroll drives the later frames.
      dragHelper.smoothSlideViewTo(getContentView(), left, top);
      invalidate();
   }

   public void close()
   {
      dragHelper.smoothSlideViewTo(getContentView(), getPaddingLeft(), getPaddingTop());
      invalidate();
   }

   public ViewGroup getContentView()
   {
      // The children's indexes define the roles: 1 is the content and 0 is the bottom view.
      return (ViewGroup) getChildAt(1);
   }

   public ViewGroup getBottomView()
   {
      return (ViewGroup) getChildAt(0);
   }

   /**
    * Forwards taps and long presses to ancestors, because onTouchEvent consumes every event
    * itself.
    */
   class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
   {

      @Override
      public boolean onDown(MotionEvent e)
      {
         // Returning true on down makes the detector track the rest of the gesture.
         return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
         // Climbs the ancestors. An AdapterView fires an item click for this row, finding its
         // child at position minus the first visible position. Other views get performClick. The
         // climb stops at the first one that handles it, and the tap counts as consumed either
         // way.
         ViewParent parent = getParent();
         while (parent != null)
         {
            if (parent instanceof AdapterView)
            {
               AdapterView adapterView = (AdapterView) parent;
               int index = adapterView.getPositionForView(SwipeLayout.this);
               if (index != AdapterView.INVALID_POSITION)
               {
                  View target = adapterView.getChildAt(index - adapterView.getFirstVisiblePosition());
                  if (adapterView.performItemClick(target, index, adapterView.getAdapter().getItemId(index)))
                     return true;
               }
            }
            else if (parent instanceof View)
            {
               View parentView = (View) parent;
               if (parentView.performClick())
                  return true;
            }
            parent = parent.getParent();
         }
         return true;
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
         // A long press becomes this row's own long click.
         performLongClick();
      }

      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
         return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e)
      {
         return true;
      }

   }

}
