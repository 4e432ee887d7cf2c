package com.zenlerio.jio.jioswitch.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;

import java.net.URISyntaxException;

public class JioSwitchWebView  extends JioBaseActivity implements View.OnKeyListener, DialogInterface.OnKeyListener {

    private WebView webView;
    /**
     * True only between onStart and onStop; it gates the dialog and the error toast so neither is
     * shown while the activity is stopped.
     */
    private boolean started = false;
    private static final FileLogger log = FileLogger.getInstance();
    private ProgressDialog progressDialog = null;

    private void showProgress(boolean visible) {
        // The null check makes this a no-op for WebView callbacks that fire before onCreate
        // reaches createProgressDialog.
        if(this.progressDialog != null && this.started){
            if (visible && !this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
            else if (!visible && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
    }

    private boolean isApkUrl(String url){
        // The match is case-insensitive and can be anywhere in the URL, so a path ending in
        // "/Game.APK" matches, and so does ".apk" inside a query string.
        String urlLower = url.toLowerCase();
        if(urlLower.contains(".apk")){
            return true;
        }
        return false;
    }

    private void openUrl(String url){
        Intent intent = null;
        if(url != null) {
            // The URL is opened by another app; if resolveActivity finds no handler, nothing
            // starts and no error is raised.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            if(intent.resolveActivity(getPackageManager()) != null){
                startActivity(intent);
            }
        }else if(started){
            // A null URL closes the screen, but only while it is started.
            finish();
        }
    }

    private void loadPlayStoreUrl(final String url){
        // Every navigation on this page goes through this client, so the WebView never follows a
        // link on its own.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView webView, String url) {
                log.debug("JioSwitchWebView","playstoreurl onLoadResource "+url);
                showProgress(true);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                // The first loadUrl does not go through shouldOverrideUrlLoading, so a store URL
                // given directly in the extra is caught here instead.
                if(isPlayStoreUrl(url)){
                    showProgress(false);
                    openUrl(url);
                    webView.stopLoading();
                    finish();
                }
            }
            @Override
            public void onPageFinished(WebView webView, String url) {
                log.debug("JioSwitchWebView","playstoreurl onPageFinished "+url);
                showProgress(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The toast appears only while the activity is started, but finish runs in both
                // cases.
                if(started) {
                    showProgress(false);
                    log.debug("JioSwitchWebView", "Error Code "+errorCode+ "description "+  description+ " failingUrl "+failingUrl);
                    Toast.makeText(JioSwitchWebView.this, "Error Code "+errorCode+ "description "+  description, Toast.LENGTH_SHORT).show();
                }
                finish();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if(started) {
                    showProgress(false);
                }
                // Any HTTP error response reported here closes the screen.
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                sleepQuietly(1000);
                log.debug("JioSwitchWebView","playstoreurl shouldOverrideUrlLoading "+url);
                // Store and .apk links leave the WebView: the dialog is hidden, the link is opened
                // outside, and the screen closes.
                if (isPlayStoreUrl(url) || isApkUrl(url)) {
                    showProgress(false);
                    openUrl(url);
                    finish();
                }else if(url.startsWith("intent://")){
                    // Send intent:// links to the store page of the package they target
                    String packageName = null;
                    try {
                        Intent intent = new Intent();
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        packageName = intent.getPackage();
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
                        // The market scheme is used when some app can handle it; otherwise the
                        // https store page is opened instead.
                        if(marketIntent.resolveActivity(getPackageManager()) != null) {
                            openUrl("market://details?id="+packageName);
                        } else {
                            openUrl("https://play.google.com/store/apps/details?id="+packageName);
                        }
                        showProgress(false);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        openUrl("https://play.google.com/store/apps/details?id="+packageName);
                    } catch (URISyntaxException e) {
                        // If the link cannot be parsed, nothing is loaded and true is still
                        // returned, so the current page stays.
                        e.printStackTrace();
                    }
                } else {
                    view.loadUrl(url);
                }
                // Returning true in every branch stops the WebView's own load, which is why the
                // plain branch calls view.loadUrl itself.
                return true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Converts the API 23 error callback into the older signature, so both paths show
                // the same toast and finish.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Routes API 24 requests through the string overload; its result is not used
                // because true is returned either way.
                shouldOverrideUrlLoading(view,request.getUrl().toString());
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    private void createProgressDialog() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Please wait....");
        this.progressDialog.setCancelable(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        // Back pressed while the dialog is showing goes to onKey(DialogInterface), so it closes
        // the screen rather than only the dialog.
        this.progressDialog.setOnKeyListener(this);
    }
    private void cleanUp(){
        if(this.webView != null){
            this.webView.stopLoading();
        }
        showProgress(false);
        finish();
    }
    @Override
    public void onBackPressed() {
        log.debug("JioSwitchWebView","backkeyPressed onBackPressed ");
        showProgress(false);
        if(this.webView != null){
            this.webView.stopLoading();
        }
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jio_webview);
        webView = findViewById(R.id.webView);
        webView.setOnKeyListener(this);
        // Without extras no page is loaded and the screen stays on the empty WebView.
        if(getIntent().getExtras() != null) {
            String url = getIntent().getStringExtra("playstore_url");
            loadPlayStoreUrl(url);
        }
        createProgressDialog();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Back on the focused WebView closes the screen instead of going back in page history;
        // returning true consumes the key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            log.debug("JioSwitchWebView","backkeyPressed onKey webview");
            cleanUp();
            return true;
        }
        return false;
    }

    @Override
    protected Fragment createContentFragment() {
        return null;
    }

    @Override
    protected void clearListeners() {
    }


    @Override
    protected void onStart() {
        super.onStart();
        log.debug("JioSwitchWebView","state onStart");
        // The flag is set before showProgress because showProgress does nothing while it is false.
        this.started = true;
        showProgress(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.debug("JioSwitchWebView","state onStop");
        this.started = false;
        showProgress(false);
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            log.debug("JioSwitchWebView","backkeyPressed onKey DialogInterface");
            cleanUp();
            return true;
        }
        return false;
    }
}
