// Stand-in for Branch's Unity wrapper (not served by any registry): it hands the session start on
// to the served Branch library for the activity that hosts Unity.
package io.branch.unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import io.branch.referral.Branch;

public class BranchUnityWrapper {
    public static void initSession() {
        Branch.sessionBuilder(UnityPlayer.currentActivity)
                .withCallback((Branch.BranchReferralInitListener) (referringParams, error) -> Log.d("BranchUnityWrapper",
                        error == null ? "session started: " + referringParams : "session failed: " + error.getMessage()))
                .init();
    }
}
