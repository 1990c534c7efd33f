// Stand-in for Google Mobile Ads (no ad network here): ads load at once, and showing one runs its
// callbacks in order; a rewarded ad grants its reward when shown.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
