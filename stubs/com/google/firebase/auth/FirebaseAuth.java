// Stand-in for Firebase Authentication (not served by any registry): a plain sign-in service
// with no signed-in user; signOut is logged under the tag "FirebaseAuth".
package com.google.firebase.auth;

import android.util.Log;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    /**
     * Needs no initialized FirebaseApp here, unlike Firebase, whose getInstance then throws.
     */
    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void signOut() {
        Log.i("FirebaseAuth", "signOut");
    }
}
