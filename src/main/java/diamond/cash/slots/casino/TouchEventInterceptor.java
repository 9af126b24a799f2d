/*
 * Callback that lets a caller see each touch that CustomFrameLayout intercepts.
 */
package diamond.cash.slots.casino;

import android.view.MotionEvent;

public interface TouchEventInterceptor {
    boolean onInterceptTouchEvent(MotionEvent ev);
}
