// Stand-in for com.google.android.gms.activity, the Play services hook HomeActivity calls before
// its own onCreate, written for this project. It has nothing to set up here.
package com.google.android.gms;

import android.app.Activity;

public final class activity {
    private activity() {
    }

    public static void onCreate(Activity activity) {
    }
}
