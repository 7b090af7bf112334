package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a web page chosen by the "type" extra: TYPE_FAQ, TYPE_LEGAL_INFORMATION (for the
 * "countries_groups_id" extra), both served by the ride server, or TYPE_WEB_CONTENT ("url" with
 * "title1" and "title2", from a banner or a push).
 */
public class ActivityWebView extends AppCompatActivity {

    /**
     * These are the values of the "type" extra. Any other value, including a missing extra (0),
     * loads nothing and sets no title.
     */
    public static final int TYPE_FAQ = 2;
    public static final int TYPE_LEGAL_INFORMATION = 3;
    public static final int TYPE_WEB_CONTENT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        TextView tvTitle1 = findViewById(R.id.tvWebViewTitle1);
        TextView tvTitle2 = findViewById(R.id.tvWebViewTitle2);
        WebView webView = findViewById(R.id.webView);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        int type = getIntent().getIntExtra("type", 0);
        if (type == TYPE_FAQ) {
            tvTitle1.setText(R.string.faq);
            // The page name is appended directly, so server_url has to end where a path can
            // follow.
            webView.loadUrl(getString(R.string.server_url) + "FAQ");
        } else if (type == TYPE_LEGAL_INFORMATION) {
            tvTitle1.setText(R.string.legal_information);
            // Uses 0 when the "countries_groups_id" extra is missing.
            webView.loadUrl(getString(R.string.server_url) + "LegalInformation?countries_groups_id="
                    + getIntent().getIntExtra("countries_groups_id", 0));
        } else if (type == TYPE_WEB_CONTENT) {
            tvTitle1.setText(getIntent().getStringExtra("title1"));
            tvTitle2.setText(getIntent().getStringExtra("title2"));
            // The URL is loaded exactly as it was passed in.
            webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }
}
