/*
 * A frame layout that passes each intercepted touch to an optional TouchEventInterceptor, or to
 * the default handling, and then decides interception from the activity's webViewShowing flag.
 */
package diamond.cash.slots.casino;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CustomFrameLayout extends FrameLayout {
    private TouchEventInterceptor touchEventInterceptor;
    private BuzzActivity buzzActivity;

    public CustomFrameLayout(Context context) {
        super(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called before any touch arrives, because onInterceptTouchEvent reads buzzActivity
     * without a null check.
     */
    public void setTouchEventInterceptor(TouchEventInterceptor interceptor, BuzzActivity buzzActivity) {
        this.touchEventInterceptor = interceptor;
        this.buzzActivity = buzzActivity;
    }

    /**
     * The result from the interceptor or the superclass is ignored. Returning true while no web
     * view is showing keeps touches from the children, and returning false lets them reach the
     * children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.touchEventInterceptor == null) {
            super.onInterceptTouchEvent(ev);
        } else {
            this.touchEventInterceptor.onInterceptTouchEvent(ev);
        }
        return ! buzzActivity.webViewShowing;
    }
}
