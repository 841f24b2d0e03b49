// Stand-in for the Google Mobile Ads listener type (an ad service, not rebuilt): no ad event is ever sent.
package com.google.android.gms.ads;

public abstract class AdListener {
}
