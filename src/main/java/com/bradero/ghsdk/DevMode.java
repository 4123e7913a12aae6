/*
 * Switches on a hidden developer mode. enable records the view to watch and asks native code to
 * enable dev mode; _initializeFromJNI then stores a native callback handle, attaches a touch
 * listener to that view or to the first GLSurfaceView in the window, and turns on WebView remote
 * debugging. The listener feeds every touch into GestureDetectorMulti, which classifies each
 * finished touch as a tap or swipe and keeps a time-limited history. When the last five entries
 * are all multi-finger taps, each under 600 ms after the previous, it reports back to native code
 * with the stored handle.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

class DevMode
{
    /**
     * Zero until a handle arrives; isEnabled treats any non-zero value as enabled.
     */
    static private long _callback;
    private static View _mainView;

    static GestureDetectorMulti _gestureDetector = null;

    public static void enable(View mainView)
    {
        _mainView = mainView;
        BradeRoSdkLib.DevModeEnable();
    }

    /**
     * Dev mode is on once the native side has called back; the web view's dev endpoints need it.
     */
    static boolean isEnabled()
    {
        return _callback != 0;
    }

    /**
     * The handle is stored before posting, so isEnabled turns true at once; the view work runs on
     * the main activity's UI thread because views may only be changed there. Util.getMainActivity
     * must already return an activity, or the runOnUiThread call throws.
     */
    private static void _initializeFromJNI(final long callback)
    {
        _callback = callback;

        final Activity activity = Util.getMainActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View mainView = _mainView;
                if (mainView == null)
                {
                    // No view was given: use the first GLSurfaceView found in the window.
                    View vwroot = activity.getWindow().getDecorView().getRootView();
                    // Depth-first search with an explicit stack that stops at the first
                    // GLSurfaceView popped; the last child of each group is visited first, so with
                    // several surfaces the one chosen depends on child order.
                    Deque<View> stack = new ArrayDeque<View>();
                    stack.push(vwroot);

                    while (!stack.isEmpty() && mainView == null)
                    {
                        View vw = stack.pop();

                        if (vw instanceof ViewGroup)
                        {
                            ViewGroup vwgroup = (ViewGroup) vw;
                            for (int i = 0; i < vwgroup.getChildCount(); i++)
                            {
                                stack.push(vwgroup.getChildAt(i));
                            }
                        }
                        else if (vw instanceof GLSurfaceView)
                        {
                            mainView = vw;
                        }
                    }
                }

                if (mainView != null)
                {
                    if (_gestureDetector == null)
                    {
                        _gestureDetector = new GestureDetectorMulti();
                    }

                    mainView.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View p_v, final MotionEvent p_event)
                        {
                            return _gestureDetector.onTouchEvent(p_event);
                        }
                    });
                }

                // Remote debugging is enabled for every WebView in the app, even when no view was
                // found for the listener.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        });

    }


    /**
     * Classifies each touch sequence from down to up and matches recent results against
     * _gestureRef; ACTION_DOWN must come first, since MOVE and UP read the events stored there.
     */
    static class GestureDetectorMulti
    {

        public enum GestureType
        {
            kUnknown(-1), kDoubleTap(0), kSwipeLeft(1), kSwipeRight(2), kSwipeUp(3), kSwipeDown(4), kSingleTap(5),
            kSingleTapMulti(6), kDoubleTapMulti(7);

            private int _type;

            private GestureType(int t)
            {
                _type = t;
            }

        }

        private List<GestureType> _gestureHistory;
        /**
         * Largest gap allowed between two finished gestures before the history is cleared.
         */
        private static long _timeBetweenActionsMs = 600;
        private static long _minSwipeDistance = 100;
        private long _lastTimeMs;

        private MotionEvent _firstEvent;
        private MotionEvent _lastEvent;
        private int _activePointerId;
        private double _totalDist;
        private int _pointerCount;

        private List<GestureType> _gestureRef = Arrays.asList(
            GestureType.kSingleTapMulti,
            GestureType.kSingleTapMulti,
            GestureType.kSingleTapMulti,
            GestureType.kSingleTapMulti,
            GestureType.kSingleTapMulti);

        public GestureDetectorMulti()
        {
            _gestureHistory = new ArrayList<GestureType>();
        }

        public boolean onTouchEvent(final MotionEvent p_event)
        {
            final int actionMasked = p_event.getActionMasked();

            switch (actionMasked & MotionEvent.ACTION_MASK)
            {
            case MotionEvent.ACTION_DOWN:
                {
                    // Setup.
                    this._firstEvent = MotionEvent.obtain(p_event);
                    // Both events are copied with obtain because the system may recycle the passed
                    // event after the listener returns.
                    this._lastEvent = MotionEvent.obtain(p_event);
                    this._activePointerId = p_event.getPointerId(0);
                    this._totalDist = 0.0;
                    // Reset here and raised by the max after the switch, so a second finger's
                    // pointer-down, handled only there, makes the later tap count as multi-finger.
                    _pointerCount = 0;
                    break;
                }

            case MotionEvent.ACTION_MOVE:
                {
                    int pointerIndex = p_event.findPointerIndex(_activePointerId);
                    if (pointerIndex >= 0)
                    {
                        // Distance accumulates from the previous event, so a path out and back
                        // counts its full length: two moves of 30 pixels give 60, which is no
                        // longer a tap.
                        double dX = p_event.getX() - _lastEvent.getX();
                        double dY = p_event.getY() - _lastEvent.getY();
                        _totalDist += Math.sqrt(dX * dX + dY * dY);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                {
                    GestureType result = GestureType.kUnknown;

                    // Under 50 pixels of total travel is a tap, kSingleTap with one pointer and
                    // kSingleTapMulti with more; otherwise the straight line from first to last
                    // event decides the swipe.
                    if (_totalDist < 50)
                    {
                        if (_pointerCount == 1)
                        {
                            result = GestureType.kSingleTap;
                        }
                        else
                        {
                            result = GestureType.kSingleTapMulti;
                        }
                    }
                    else
                    {
                        result = _evaluateSwipe(this._firstEvent, p_event);
                    }

                    _addHistory(result);
                }
                break;

            }

            _pointerCount = Math.max(_pointerCount, p_event.getPointerCount());
            _lastEvent = MotionEvent.obtain(p_event);
            return false; // not consumed, the view keeps handling the event.
        }

        private static GestureType _evaluateSwipe(MotionEvent e1, MotionEvent e2)
        {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            float distanceXabs = Math.abs(distanceX);
            float distanceYabs = Math.abs(distanceY);

            // Only clearly axis-aligned motion passes: one axis must be under half the other. For
            // dx -150, dy 30 the ratio 0.2 passes and -150 is below -100, giving kSwipeLeft; dx
            // 120, dy 90 gives ratios 0.75 and 1.33, so kUnknown.
            if (distanceYabs / distanceXabs < 0.5 || distanceXabs / distanceYabs < 0.5)
            {

                if (distanceXabs > distanceYabs)
                {
                    if (distanceX < -_minSwipeDistance)
                    {
                        return GestureType.kSwipeLeft;
                    }
                    else if (distanceX > _minSwipeDistance)
                    {
                        return GestureType.kSwipeRight;
                    }
                }
                else if (distanceYabs > distanceXabs)
                {
                    if (distanceY < -_minSwipeDistance)
                    {
                        return GestureType.kSwipeUp;
                    }
                    else if (distanceY > _minSwipeDistance)
                    {
                        return GestureType.kSwipeDown;
                    }
                }
            }

            return GestureType.kUnknown;
        }

        private boolean _isActionOnTime()
        {
            boolean ret = false;
            // Milliseconds from the monotonic nanoTime clock, so wall-clock changes do not affect
            // the timing.
            long curTime = System.nanoTime() / 1000000;
            
            if (curTime - _lastTimeMs < _timeBetweenActionsMs)
            {
                // here it means the action has happened in time.
                ret = true;
            }

            // Updated on every call, on time or not, so each gap is measured from the previous
            // gesture; taps at 1000 and 1500 ms are 500 apart and keep the history.
            _lastTimeMs = curTime;
            return ret;
        }

        private boolean _addHistory(GestureType type)
        {
            if (!_isActionOnTime())
            {
                // if the last action has taken a bit too long, reset history.
                _resetHistory();
            }

            // kUnknown results are recorded too, so a failed swipe between taps breaks the match.
            _gestureHistory.add(type);
            
            return _gestureDetected();
        }

        private void _resetHistory()
        {
            _gestureHistory.clear();
        }

        private boolean _gestureDetected()
        {
            boolean ret = false;

            // History is only cleared after a late gesture, never trimmed, so after a match each
            // further quick multi-finger tap matches and reports again.
            if (_gestureHistory.size() >= _gestureRef.size())
            {
                // compare the tail of the history with the reference list.
                List<GestureType> history = _gestureHistory.subList(_gestureHistory.size() - _gestureRef.size(),
                    _gestureHistory.size());

                ret = history.equals(_gestureRef);

                if (ret)
                {
                    BradeRoSdkLib.DevModeOnGestureRecognized(_callback);
                }
            }
            return ret;
        }
    }
}
