// Stand-in for the mobile ads SDK's banner sizes: the two the screens ask for. No ad is shown, so
// they carry no figures.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize i = new AdSize();
    public static final AdSize o = new AdSize();
}
