package android.support.v4.app;

/**
 * Stand-in for the old support library's FragmentActivity (not served), which Glide 3's
 * Glide.with(...) overloads name; the app itself uses AndroidX activities.
 */
public class FragmentActivity extends android.app.Activity {
}
