// Stand-in for the Unity engine's player (not served by any registry): a frame layout holding a
// plain render view; touches, memory warnings and destroy are logged under the tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayerForActivityOrService {
    public enum MemoryUsage { Low, Medium, High, Critical }

    private final FrameLayout frameLayout;
    private final View view;

    public UnityPlayerForActivityOrService(Context context) {
        frameLayout = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                Log.i("Unity", "touch " + event.getActionMasked());
                return true;
            }
        };
        view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
        frameLayout.addView(view);
    }

    public View getView() {
        return view;
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public void onTrimMemory(MemoryUsage memoryUsage) {
        Log.i("Unity", "onTrimMemory " + memoryUsage);
    }

    /**
     * Nothing is shut down here, whereas Unity's destroy stops the player's engine.
     */
    public void destroy() {
        Log.i("Unity", "destroy");
    }
}
