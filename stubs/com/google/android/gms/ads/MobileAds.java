// Stand-in for the mobile ads SDK's start-up entry (the SDK is not served): it starts nothing and
// reports the start as done at once.
package com.google.android.gms.ads;

import android.content.Context;

import k1.b_2;
import k1.c_2;

public class MobileAds {
    public static void a(Context context, c_2 listener) {
        listener.a(new b_2());
    }
}
