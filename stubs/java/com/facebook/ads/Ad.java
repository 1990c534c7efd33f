// Stand-in for the Audience Network SDK (no ad network here): a native ad loads at once with
// placeholder texts, and its views are plain views.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
