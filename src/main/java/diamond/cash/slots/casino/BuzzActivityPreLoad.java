/*
 * A short-lived launch activity that initializes Firebase, records itself in mPreLoadActivity, and
 * then starts BuzzActivity. When a BuzzActivity already exists, it relaunches it after a delay,
 * copying the earlier intent's extras. BuzzActivity reads mPreLoadActivity to decide whether to
 * detour here and whether to initialize Firebase itself.
 */
package diamond.cash.slots.casino;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public class BuzzActivityPreLoad extends Activity
{
    public static BuzzActivityPreLoad mPreLoadActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("AbzorbaActivity", "BuzzActivityPreLoad onCreate");

        try
        {
            FirebaseApp.initializeApp(this);
        }
        catch (Exception e)
        {
            Log.e("AbzorbaActivity", "FirebaseApp.initializeApp failed", e);
        }
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("AbzorbaActivity", "BuzzActivityPreLoad onStart");

        // Set in onStart, so BuzzActivity sees it only once this activity is visible.
        mPreLoadActivity = this;

        try
        {
            reportFullyDrawn();
        }
        catch (SecurityException e)
        {
            Log.w("AbzorbaActivity", "reportFullyDrawn failed (known OEM issue), ignoring", e);
        }

        if (BuzzActivity.mActivity != null)
        {
            Log.d("AbzorbaActivity", "mActivity not null");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = new Intent(BuzzActivityPreLoad.this, BuzzActivity.class);
                    // Copies only the extras, not the action or data, of the earlier
                    // BuzzActivity's intent.
                    intent.putExtras(BuzzActivity.mActivity.getIntent());
                    Log.d("AbzorbaActivity", "Runnable executed");
                    startActivity(intent);
                }
            }, Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? 1000 : 20);
        }
        else
        {
            Intent intent = new Intent(this, BuzzActivity.class);
            startActivity(intent);
        }

    }


    /**
     * Empty body, so the back key does nothing here.
     */
    @Override
    public void onBackPressed()
    {
        
    }
}
