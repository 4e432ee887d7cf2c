/*
 * Offer screen for one partner app, with every user action passed to the host activity, which
 * onAttach binds as ConsumerOfferCallback. onCreateView copies the app id, name, package, icon
 * path, activation flag, install status and offer from the arguments. It then loads the icon and
 * shows one of two panels. With an offer, the panel holds its descriptions, coupon code, validity
 * and a launch button. Without one, it holds an expired or app-not-installed message and a single
 * back button. The cancel and back buttons share clickListener, which ends in onCancel. The launch
 * button either opens the coupon code as a URL or launches the app.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jiocore.model.OfferObject;
import com.zenlerio.jio.jiocore.support.FileLogger;

public class ConsumerOfferFragment extends Fragment {
    private static final FileLogger LOG = FileLogger.getInstance();
    private ConsumerOfferCallback mCallback;
    protected TextFormatter utils;
    /**
     * These defaults of -1, false and null hold until onCreateView reads the arguments.
     */
    private int mAppId = -1;
    private boolean mAppActivated = false;
    private String mAppName = null;
    private String mAppPackage = null;
    protected String mAppIconPath = null;
    private OfferObject mOffer = null;
    private int mAppInstallStatus = -1;
    /**
     * Shared by the cancel button and by the back button of the expired panel; both end in
     * mCallback.onCancel().
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConsumerOfferFragment.LOG.debug("ConsumerOfferFragment", "onclick(" + v + ") mCallback:" + String.valueOf(ConsumerOfferFragment.this.mCallback));
            ConsumerOfferFragment.this.mCallback.onCancel();
        }
    };

    public interface ConsumerOfferCallback {
        void launchApp(int appId, String packageName);

        void openUrl(String url);

        void onCancel();
    }

    public static ConsumerOfferFragment newInstance(Bundle args) {
        ConsumerOfferFragment fragment = new ConsumerOfferFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        this.utils = TextFormatter.getInstance(getActivity());
        // The fields are filled from the arguments only in onCreateView, so on a new instance this
        // logs their defaults.
        LOG.info("ConsumerOfferFragment", "onCreate() mAppId=" + this.mAppId + ", mAppName=" + this.mAppName + ", mAppPackage=" + this.mAppPackage + ", mAppIconPath=" + this.mAppIconPath + ", mAppActivated=" + this.mAppActivated + ", offer=" + this.mOffer);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                this.mCallback = (ConsumerOfferCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must " + "implement OnButtonPressedListener");
            }
        }
    }

    /**
     * Returns null for a null path, or when loading throws. The exception is logged rather than
     * rethrown, and the caller then receives a null bitmap.
     */
    private Bitmap loadAppIcon(String appIconPath, Context context) {
        Bitmap icon = null;
        if (appIconPath == null) {
            return null;
        }
        try {
            LOG.info("ConsumerOfferFragment", "getAppIcon(" + appIconPath + ") iconPath: " + appIconPath);
            // get() waits until Glide has decoded the image at 100 by 100 pixels, then returns it
            // as a bitmap.
            icon = (Bitmap) com.bumptech.glide.Glide.with(context).load(appIconPath).asBitmap().into(100, 100).get();
            LOG.info("ConsumerOfferFragment", "getAppIcon(" + appIconPath + ") icon: " + icon);
        } catch (Exception e) {
            LOG.error("ConsumerOfferFragment", "getView() problem getting icon URL " + e.toString());
        }
        return icon;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consumer_offer, container, false);
        // The Glide load and the install-status strings below use this application context rather
        // than the activity.
        Context context = JioSwitchApplication.getAppContext();
        Bundle b = getArguments();
        if (b != null) {
            this.mAppId = b.getInt("org.reliance.jio.APP_ID");
            this.mAppName = b.getString("org.reliance.jio.APP_NAME");
            this.mAppPackage = b.getString("org.reliance.jio.APP_PACKAGE_NAME");
            this.mAppIconPath = b.getString("org.reliance.jio.APP_ICON_PATH");
            this.mAppActivated = b.getBoolean("org.reliance.jio.APP_ACTIVATED");
            this.mOffer = (OfferObject) b.getParcelable("org.reliance.jio.OFFER");
            // An absent install status stays -1, which takes the expired branch below, as does any
            // value other than 0.
            this.mAppInstallStatus = b.getInt("org.reliance.jio.APP_INSTALL_STATUS", -1);
        }
        com.bumptech.glide.Glide.with(context).load(this.mAppIconPath).asBitmap().override(100, 100).into((ImageView) view.findViewById(R.id.parterAppIcon));
        TextView appNameView = this.utils.toTextView(view.findViewById(R.id.partnerAppName), TextFormatter.regularTypeface);
        appNameView.setText(this.mAppName);
        // Selecting the name view lets a long name scroll as a marquee, if the layout uses marquee
        // ellipsizing.
        appNameView.setSelected(true);
        ((Button) view.findViewById(R.id.cancelButton)).setOnClickListener(this.clickListener);
        View expiredView = view.findViewById(R.id.offerExpired);
        View availableView = view.findViewById(R.id.offerAvailable);
        // A null offer selects the expired panel; each branch shows one panel and hides the other.
        if (this.mOffer != null) {
            expiredView.setVisibility(View.GONE);
            availableView.setVisibility(View.VISIBLE);
            this.utils.toTextView(view.findViewById(R.id.offerShortDesc), TextFormatter.regularTypeface).setText(this.mOffer.getOfferShortDesc());
            this.utils.toTextView(view.findViewById(R.id.offerDescription), TextFormatter.regularTypeface).setText(this.mOffer.getOfferDescription());
            final String couponCode = this.mOffer.getOfferCode();
            // The code line is filled only for a non-null code that differs from the no-coupon
            // placeholder string; otherwise the view keeps its layout text.
            if (!(couponCode == null || couponCode.equals(getResources().getString(R.string.offer_screen_nocouponcode_text)))) {
                this.utils.toTextView(view.findViewById(R.id.offerCode), TextFormatter.regularTypeface).setText(getResources().getString(R.string.offer_screen_code, new Object[]{couponCode}));
            }
            TextView validityText = this.utils.toTextView(view.findViewById(R.id.offerValidity), TextFormatter.regularTypeface);
            String startDate = this.mOffer.formatOfferStartDate("dd MMM");
            String endDate = this.mOffer.formatOfferEndDate("dd MMM yyyy");
            validityText.setText(getResources().getString(R.string.offer_screen_validity_period, new Object[]{startDate, endDate}));
            Button launchAppButton = this.utils.toButton(view.findViewById(R.id.launchAppButton), TextFormatter.regularTypeface);
            // getLaunchButtonText returns a string resource id, so this uses the resource overload
            // of setText.
            launchAppButton.setText(getLaunchButtonText(couponCode));
            launchAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConsumerOfferFragment.LOG.debug("ConsumerOfferFragment", "onclick(" + v + ") mCallback:" + String.valueOf(ConsumerOfferFragment.this.mCallback));
                    if (ConsumerOfferFragment.this.isNetworkUrl(couponCode)) {
                        ConsumerOfferFragment.this.mCallback.openUrl(couponCode);
                    } else {
                        ConsumerOfferFragment.this.mCallback.launchApp(ConsumerOfferFragment.this.mAppId, ConsumerOfferFragment.this.mAppPackage);
                    }
                }
            });
        } else {
            expiredView.setVisibility(View.VISIBLE);
            availableView.setVisibility(View.GONE);
            Button okButton = this.utils.toButton(view.findViewById(R.id.backButton), TextFormatter.regularTypeface);
            okButton.setOnClickListener(this.clickListener);
            ImageView sadImageView = (ImageView) view.findViewById(R.id.sad_imageview);
            TextView expireMsgTV1 = (TextView) view.findViewById(R.id.offerexpire_msg_tv1);
            TextView expireMsgTV2 = (TextView) view.findViewById(R.id.offerexpire_msg_tv2);
            // Status 0 swaps the sad image for a second message line and relabels the button for
            // viewing other offers. Any other status shows the plain expired text and the back
            // label.
            if (this.mAppInstallStatus == 0) {
                sadImageView.setVisibility(View.GONE);
                expireMsgTV2.setVisibility(View.VISIBLE);
                expireMsgTV1.setText(context.getString(R.string.offer_screen_app_not_installed));
                expireMsgTV2.setText(context.getString(R.string.offer_screen_check_other_app_msg));
                okButton.setText(context.getString(R.string.offer_screen_view_other_offer_button));
            } else {
                sadImageView.setVisibility(View.VISIBLE);
                expireMsgTV2.setVisibility(View.GONE);
                expireMsgTV1.setText(getString(R.string.offer_screen_expired));
                okButton.setText(getString(R.string.offer_screen_back_button));
            }
        }
        return view;
    }

    /**
     * Delegates to URLUtil.isNetworkUrl, which accepts only http and https URLs.
     */
    private boolean isNetworkUrl(String couponCode) {
        return URLUtil.isNetworkUrl(couponCode);
    }

    private int getLaunchButtonText(String couponCode) {
        int resourceId;
        LOG.info("ConsumerOfferFragment", "getLaunchButtonText(" + couponCode + "), mAppActivated? " + this.mAppActivated);
        // A null code never equals the placeholder, so it also enters this branch.
        if (couponCode == null || !couponCode.equals(getResources().getString(R.string.offer_screen_nocouponcode_text))) {
            if (this.mAppActivated) {
                resourceId = R.string.offer_screen_activated_app_button_text;
            } else if (isNetworkUrl(couponCode)) {
                resourceId = R.string.offer_screen_browser_app_button_text;
            } else {
                resourceId = R.string.offer_screen_installed_app_button_text;
            }
            return resourceId;
        }
        return R.string.offer_screen_nocode_app_button_text;
    }
}
