package android.support.v4.app;

/**
 * Stand-in for the old support library's Fragment (not served), which Glide 3's
 * Glide.with(...) overloads name; the app itself uses AndroidX fragments.
 */
public class Fragment {
}
