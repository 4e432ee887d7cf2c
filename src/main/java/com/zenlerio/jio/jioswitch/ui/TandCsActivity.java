package com.zenlerio.jio.jioswitch.ui;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

/**
 * Shows the terms and conditions page that JioSwitchApplication.getEulaUrl() names.
 */
public class TandCsActivity extends JioBaseActivity {

    public TandCsActivity() {
        super("TandCsActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jio_webview);
        setTitle(R.string.tandc);
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(JioSwitchApplication.getEulaUrl());
    }

    @Override
    protected Fragment createContentFragment() {
        return null;
    }

    @Override
    protected void clearListeners() {
    }
}
