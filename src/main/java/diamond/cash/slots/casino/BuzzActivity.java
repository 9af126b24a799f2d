/*
 * Hosts the Unity player inside a black holder frame and can stack a WebView and a black blocker
 * above it. Static entry points post their work to the UI thread through the shared mActivity
 * reference. onCreate wraps the Unity view with RearrangeLayout. LoadWebView inserts the page
 * above the Unity view, while ShowWebView and HideWebView remove or add the blocker and toggle
 * webViewShowing, which gates touch forwarding to Unity. On Android 8.0 (API 26), the first launch
 * detours through BuzzActivityPreLoad and skips the custom layout. Results return to Unity through
 * UnitySendMessage: sign-in tokens or error codes, permission results "1" or "0", and lobby
 * requests.
 */
package diamond.cash.slots.casino;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerForActivityOrService;

import io.branch.unity.BranchUnityWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * Besides the anonymous interceptor built in CreateWebHolder, this instance is also passed to
 * setTouchEventInterceptor; its own onInterceptTouchEvent always returns false.
 */
public class BuzzActivity extends UnityPlayerActivity implements TouchEventInterceptor
{
    /**
     * Google Sign In
     */
    private static final int REQ_OLDER_GOOGLE_LOGIN = 9162; // for devices that doesn't support one-tap login
    /**
     * onActivityResult matches these two codes to choose which API decodes the returned intent, so
     * they must stay distinct.
     */
    private static final int REQ_ONE_TAP = 9161; // request code for one-tap google log in
    private static final String FIREBASE_AUTH = "FirebaseAuth"; // tag
    /**
     * Set by googleSignIn so that onActivityResult decodes the one-tap result with the same client
     * that began it.
     */
    private SignInClient signInClient;
    /**
     * Matched in onRequestPermissionsResult to pick out the notification request.
     */
    private static final int REQ_POST_NOTIFICATIONS = 10102;



    /**
     * Unity's frame layout, which RearrangeLayout makes the content view; its tree becomes frame,
     * then holder, then Unity view.
     */
    public FrameLayout root;

    /**
     * Static pointer to the latest created instance, assigned first thing in onCreate; every
     * static wrapper and BuzzActivityPreLoad dereference it, so they need onCreate to have run.
     */
    public static BuzzActivity mActivity;
    public static Bundle savedBundle;

    /**
     * Null whenever no page is loaded; LoadWebView sets it, and DismissWebView or a renderer crash
     * clears it.
     */
    public WebView myWebView;
    /**
     * True only between ShowWebView and the next HideWebView or DismissWebView; together with a
     * non-null myWebView it turns on touch forwarding to Unity.
     */
    public boolean webViewShowing = false;

    /**
     * Full-size black cover, attached only by HideWebView and detached by ShowWebView.
     */
    public FrameLayout blocker;
    /**
     * Holds the Unity view at index 0 and the web view at index 1, with the blocker added on top
     * when hiding.
     */
    public CustomFrameLayout unityWebHolder;


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d("AbzorbaActivity", "BuzzActivity onNewIntent");
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // Starts a Branch session on every start, not only on creation.
        BranchUnityWrapper.initSession();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        // Force stop any old leftover activity
        if (mUnityPlayer != null)
        {
            Log.d("AbzorbaActivity", "BuzzActivity mUnityPlayer destroyed");
            mUnityPlayer.destroy();
            mUnityPlayer = null;
        }

        // Assigned before the API 26 detour. BuzzActivityPreLoad then finds it non-null and
        // relaunches this activity after a delay instead of immediately.
        mActivity = this;
        savedBundle = bundle;

        // Android 8.0 rejects a fixed orientation for non-opaque activities, so on that version
        // the window is forced opaque here, and superOnCreateSafe clears the orientation.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setFormat(PixelFormat.OPAQUE);
        }

        // Window features must be requested before any content is added, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // API 26 first launch: the preload activity is started and this instance finishes
        // super.onCreate but skips blocker, holder and layout setup. The later web view methods
        // therefore create those lazily.
        if (BuzzActivityPreLoad.mPreLoadActivity == null && Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
        {
            Log.d("AbzorbaActivity", "BuzzActivityPreLoad has not started. Will start it now");

            shouldRunnable = true;
            Intent intent = new Intent(this, BuzzActivityPreLoad.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

            // CRITICAL: Must call super.onCreate() before returning
            // UnityPlayerActivity setup happens during super.onCreate()
            superOnCreateSafe(bundle);
            return;
        }

        // Off API 26, Firebase is initialized here only when the preload activity has not already
        // done it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
        {
            if(BuzzActivityPreLoad.mPreLoadActivity == null)
            {
                FirebaseApp.initializeApp(this);
                Log.d("AbzorbaActivity", "BuzzActivityPreLoad has not started.");
            }
            else
            {
                Log.d("AbzorbaActivity", "BuzzActivityPreLoad is already started!");
            }
            // Landscape is requested in code only off API 26, because on 8.0 the orientation is
            // deliberately left unspecified.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Fullscreen is set before super.onCreate, so the Unity surface is laid out without the
        // status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The UI setup below reads mUnityPlayer, which is available only once super.onCreate has
        // run, so the order must stay.
        superOnCreateSafe(bundle);

        Log.d("AbzorbaActivity", "BuzzActivity onCreate");

        // Now safe to create UI
        CreateBlocker();
        // The holder must exist before RearrangeLayout moves the Unity view into it.
        CreateWebHolder();
        RearrangeLayout();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }



    public static boolean shouldRunnable = false;
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the complete level is forwarded to Unity, as High usage; milder levels reach only
        // the superclass.
        if(level == TRIM_MEMORY_COMPLETE)
        {
            mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.High);
        }
    }
    /**
     * On API 26 this sets screenOrientation to unspecified in Activity's private mActivityInfo
     * before super.onCreate, so the platform's orientation check has nothing fixed to reject. If
     * reflection fails, it logs and proceeds anyway.
     */
    private void superOnCreateSafe(Bundle bundle)
    {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
        {
            try
            {
                java.lang.reflect.Field f = Activity.class.getDeclaredField("mActivityInfo");
                f.setAccessible(true);
                ActivityInfo ai = (ActivityInfo) f.get(this);
                ai.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            catch (Exception e)
            {
                Log.w("AbzorbaActivity", "Reflection failed, Android 8.0 may crash: " + e.getMessage());
            }
        }
        super.onCreate(bundle);
    }



    /**
     * Below API 33, or when already granted, it returns without prompting and without any Unity
     * callback. Otherwise it shows the system request, and onRequestPermissionsResult reports "1"
     * or "0" to Unity. The rationale branch only logs and still requests.
     */
    public void AskUserForNotificationPermission()
    {
        Log.d("AbzorbaXtremePush", "AskUserForNotificationPermission");
        if (Build.VERSION.SDK_INT < 33)
        {
            Log.d("AbzorbaXtremePush", "Notifications ON");
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        {
            Log.d("AbzorbaXtremePush", "Notifications already enabled");
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS))
        {
            Log.d("AbzorbaXtremePush", "Please allow notifications so we can alert you.");
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},  REQ_POST_NOTIFICATIONS);
    }


    /**
     * A view may have only one parent, so the Unity view is detached from the content view and
     * then from any remaining parent before being added at index 0 of the holder.
     */
    private void RearrangeLayout()
    {
        ViewGroup content = findViewById(android.R.id.content);
        content.removeView(mUnityPlayer.getView());
        
        if (mUnityPlayer.getView().getParent() != null)
        {
            ((ViewGroup) mUnityPlayer.getView().getParent()).removeView(mUnityPlayer.getView());
        }

        unityWebHolder.addView(mUnityPlayer.getView(), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );

        root = mUnityPlayer.getFrameLayout();
        root.setBackgroundColor(Color.BLACK);
        root.addView(unityWebHolder);


        setContentView(root);
        // Gives Unity's frame focus again after the content view is replaced.
        mUnityPlayer.getFrameLayout().requestFocus();
    }
    private void CreateBlocker()
    {
        blocker = new FrameLayout(this);
        blocker.setBackgroundColor(Color.BLACK);
    }
    private void CreateWebHolder()
    {
        // While a web view exists and webViewShowing is true, each touch seen by the holder is
        // also fed to Unity's frame. The interceptor then returns false rather than claiming the
        // event.
        unityWebHolder = new CustomFrameLayout(this);

        unityWebHolder.setTouchEventInterceptor(new TouchEventInterceptor()
        {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event)
            {
                if(myWebView != null && webViewShowing)
                {
                    mUnityPlayer.getFrameLayout().onTouchEvent(event);
                }
                return false;
            }
        }, this);

        unityWebHolder.setBackgroundColor(Color.BLACK);
    }

    /**
     * Uses whether CookieManager.getInstance throws as a probe for a usable WebView
     * implementation.
     */
    private boolean webViewEnabled()
    {
        try
        {
            CookieManager.getInstance();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Builds a new web view on every call, loads the URL, and inserts it at index 1 of the holder.
     * It does not change webViewShowing or the blocker.
     */
    public void LoadWebView(String url, boolean developer)
    {
        if(!webViewEnabled())
        {
            // The payload tells Unity why it was sent back to the lobby.
            RequestGoToLobby("webview.not.enabled");
            return;
        }

        myWebView = new WebView(this);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE))
        {
            // A named profile keeps this page's cookies and storage apart from the default
            // profile.
            WebViewCompat.setProfile(myWebView, "AbzWebviewProfile");
        }
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.setWebChromeClient(new WebChromeClient());

        // Enable JavaScript
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setJavaScriptEnabled(true);

        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ALLOWLIST))
        {
            Set<String> allowlist = new HashSet<>();
            allowlist.add("127.0.0.1");
            // Loopback pages skip Safe Browsing checks; no completion callback is needed.
            WebViewCompat.setSafeBrowsingAllowlist(allowlist, null);
        }

        // This switch is static, so it applies to every web view in the process.
        WebView.setWebContentsDebuggingEnabled(developer);
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // resumeTimers acts process-wide, restarting JavaScript timers for all web views.
        myWebView.resumeTimers();

        myWebView.loadUrl(url);

        // Covers the API 26 first-launch instance, whose onCreate returned before building the
        // holder.
        if(unityWebHolder == null)
        {
            CreateWebHolder();
            RearrangeLayout();
        }

        // If HideWebView ran first, the holder is Unity then blocker; inserting at 1 gives Unity,
        // web, blocker, so the page stays covered until ShowWebView.
        unityWebHolder.addView(myWebView, 1);
    }

    public void SetWebviewInput(boolean enabled)
    {
        // Without input, a listener takes every touch before the web view sees it.
        if(myWebView != null)
        {
            // A null listener restores normal input; the lambda returns true, consuming every
            // touch.
            myWebView.setOnTouchListener(enabled ? null : (v, event) -> true);
        }
    }

    private class MyWebViewClient extends WebViewClient
    {
        /**
         * Returning false keeps every navigation inside this web view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url)
        {
            return false;
        }

        /**
         * Returning true keeps the app process alive after the renderer dies. The dead web view is
         * removed and destroyed, since it must not be used again, and Unity is then asked to load
         * the lobby with a null payload.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            unityWebHolder.removeView(view);
            view.destroy();
            if(view == myWebView) { myWebView = null; }
            mActivity.RequestGoToLobby(null);
            return true;
        }
    }

    /**
     * The web view is detached before destroy, as WebView requires, and is blanked and paused
     * first. The blocker is left in place; a later LoadWebView starts over from scratch.
     */
    public void DismissWebView()
    {
        if(myWebView == null) { return; }

        myWebView.getSettings().setJavaScriptEnabled(false);

        unityWebHolder.removeView(myWebView);

        myWebView.clearHistory();
        // Passing true also clears the on-disk cache, which all web views in the app share.
        myWebView.clearCache(true);
        myWebView.loadUrl("about:blank");
        myWebView.onPause();

        myWebView.removeAllViews();
        myWebView.destroyDrawingCache();
        myWebView.destroy();

        myWebView = null;

        webViewShowing = false;
    }

    /**
     * Removes the blocker and turns on touch forwarding. Like HideWebView, it builds the blocker
     * and holder lazily for the API 26 first-launch instance.
     */
    public void ShowWebView()
    {
        if(blocker == null) { CreateBlocker(); }

        if(unityWebHolder == null)
        {
            CreateWebHolder();
            RearrangeLayout();
        }


        // The blocker's only possible parent is the holder, so a non-null parent means it is
        // currently covering the page.
        if(blocker.getParent() != null)
        {
            unityWebHolder.removeView(blocker);
        }

        webViewShowing = true;
    }
    public void HideWebView()
    {
        if(blocker == null) { CreateBlocker(); }

        if(unityWebHolder == null)
        {
            CreateWebHolder();
            RearrangeLayout();
        }


        // The blocker goes in on top of the views already in the holder, covering the web view.
        // Clearing webViewShowing stops touch forwarding to Unity.
        if(blocker.getParent() == null)
        {
            unityWebHolder.addView(blocker,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
        }

        webViewShowing = false;
    }

    /**
     * Each static wrapper below runs its instance method on mActivity's UI thread, so view changes
     * never happen off that thread.
     */
    public static void ShowWebViewStatic()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mActivity.ShowWebView();
            }
        });
    }
    public static void HideWebViewStatic()
    {
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                mActivity.HideWebView();
            }
        });
    }
    public static void SetWebviewInputStatic(boolean enabled)
    {
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                mActivity.SetWebviewInput(enabled);
            }
        });
    }
    public static void OpenWebViewStatic(String url, boolean developer)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                mActivity.LoadWebView(url, developer);
            }
        });
    }
    public static void CloseWebViewStatic()
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                mActivity.DismissWebView();
            }
        });
    }

    public static void AskUserForNotificationPermissionStatic()
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                mActivity.AskUserForNotificationPermission();
            }
        });
    }

    /**
     * Sends LoadLobby to the AbzorbaApplication object; the renderer-crash path passes a null
     * payload.
     */
    public void RequestGoToLobby(String exitPayload)
    {
        UnityPlayer.UnitySendMessage("AbzorbaApplication", "LoadLobby", exitPayload);
    }
    public static void GoogleSignInStatic(String clientId)
    {
        mActivity.runOnUiThread(() -> mActivity.googleSignIn(clientId));
    }

    /**
     * Always declines, leaving touch handling to the anonymous interceptor's forwarding.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return false;
    }

    /**
     * Google Sign In
     */

    private void googleSignIn( String clientId )
    {
        // One-tap is limited to accounts that were already authorized, with no auto-select. If
        // beginSignIn fails, for example when no such account exists, the failure listener falls
        // back to the classic account picker. Both flows return through onActivityResult.
        signInClient = Identity.getSignInClient( this );

        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions( BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                                                         .setSupported( true )
                                                         .setServerClientId( clientId )
                                                         .setFilterByAuthorizedAccounts( true )
                                                         .build() )
                .setAutoSelectEnabled( false )
                .build();

        // Try One-tap
        signInClient.beginSignIn( signInRequest )
                .addOnSuccessListener( this, result -> {
                    try
                    {
                        // Launches the one-tap UI with no fill-in intent and zero flags; its
                        // result arrives under REQ_ONE_TAP.
                        startIntentSenderForResult( result.getPendingIntent()
                                                            .getIntentSender(), REQ_ONE_TAP, null, 0, 0, 0 );
                    }
                    catch ( Exception e )
                    {
                        Log.e( FIREBASE_AUTH, "One Tap UI start failed: " + e.getMessage() );
                        UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInErrorCallback", e.getMessage() );
                    }
                } )
                .addOnFailureListener( this, e -> {


                    // Fallback to old account picker for devices without one-tap
                    Log.d( FIREBASE_AUTH, e.getLocalizedMessage() );
                    // The classic picker requests the ID token for the same server client ID, plus
                    // email.
                    GoogleSignInClient client = GoogleSignIn.getClient( this,
                                                                        new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN )
                                                                                .requestIdToken( clientId )
                                                                                .requestEmail()
                                                                                .build() );
                    startActivityForResult( client.getSignInIntent(), REQ_OLDER_GOOGLE_LOGIN );
                } );
    }

    /**
     * Signs out of FirebaseAuth only and sends no Unity callback; failures are just logged.
     */
    public static void GoogleSignOutStatic()
    {
        mActivity.runOnUiThread( () -> {
            try
            {
                FirebaseAuth.getInstance()
                        .signOut();
            }
            catch ( Exception e )
            {
                Log.w( FIREBASE_AUTH, "GoogleSignOut Error: " + e.getLocalizedMessage() );
            }
        } );
    }

    /**
     * For either sign-in code, Unity gets exactly one message: GoogleSignInCallback with the ID
     * token, or GoogleSignInErrorCallback with "NO_TOKEN", "CANCELED", "NETWORK_ERROR" (one-tap
     * only) or the exception text. Other codes reach only the superclass.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        if ( requestCode == REQ_OLDER_GOOGLE_LOGIN ) // When the callback is in Older Google Sign-In Flow
        {
            try
            {
                // getResult throws ApiException when sign-in failed, sending control to the
                // status-code branch.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent( data )
                        .getResult( ApiException.class );
                if ( account.getIdToken() != null )
                {
                    UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInCallback", account.getIdToken() );
                }
                else
                {
                    UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInErrorCallback", "NO_TOKEN" );
                }
            }
            catch ( ApiException e )
            {
                if ( e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED )
                {
                    UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInErrorCallback", "CANCELED" );
                }
                else
                {
                    UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInErrorCallback", e.getLocalizedMessage() );
                }
            }
        }
        else if ( requestCode == REQ_ONE_TAP ) // When the callback is in One-Tap Google Sign-In Flow
        {
            try
            {
                // Throws ApiException for a cancelled or failed one-tap result, which the switch
                // below maps to an error string.
                SignInCredential credential = signInClient.getSignInCredentialFromIntent( data );
                String idToken = credential.getGoogleIdToken();
                if ( idToken != null )
                {
                    UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInCallback", idToken );
                }
                else
                {
                    UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInErrorCallback", "NO_TOKEN" );
                }
            }
            catch ( ApiException e )
            {
                switch ( e.getStatusCode() )
                {
                    case CommonStatusCodes.CANCELED:
                        UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInErrorCallback", "CANCELED" );
                        break;
                    case CommonStatusCodes.NETWORK_ERROR:
                        UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInErrorCallback", "NETWORK_ERROR" );
                        break;
                    default:
                        UnityPlayer.UnitySendMessage( "SingletonsWithoutSettings", "GoogleSignInErrorCallback", e.getLocalizedMessage() );
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // With no Unity player nothing can receive the answer, so even the superclass call is
        // skipped.
        if (mUnityPlayer == null) return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_POST_NOTIFICATIONS)
        {
            // An empty result array, which Android can return when the request is interrupted,
            // counts as denied and sends "0".
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.d("AbzorbaXtremePush", "Notifications enabled");
                UnityPlayer.UnitySendMessage( "AbzorbaApplication", "OnNotificationPermissionChecked", "1");
            }
            else
            {
                // After a denial, a false rationale flag means the user blocked further prompts,
                // so only Settings can enable them.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS))
                {
                    Log.d("AbzorbaXtremePush", "Notifications blocked. Enable them in Settings.");
                }
                else
                {
                    Log.d("AbzorbaXtremePush", "Notifications permission denied.");

                }
                UnityPlayer.UnitySendMessage( "AbzorbaApplication", "OnNotificationPermissionChecked", "0");
            }
        }
    }
}
