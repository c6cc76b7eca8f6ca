// Stand-in for the mobile ads SDK's start-up status, handed to the start-up listener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
