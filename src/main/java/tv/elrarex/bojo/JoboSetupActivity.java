/*
 * Shows a web-based setup wizard whose URL, title and subtitle arrive as intent extras, and
 * publishes the running instance through Singleton_ so other code can reach it. onCreate wires the
 * back button and calls Show, which sets the header texts and loads the page in a WebView with
 * JavaScript and multiple windows enabled. Ordinary navigation stays inside that WebView, and
 * new-window requests are passed to JoboActivity.openChromeBrowser. The start URL is kept without
 * its query, and onBackPressed compares against it so Back walks the web history until the
 * wizard's first page, then closes the activity. onResume reloads the current page whenever one
 * has been loaded.
 */
package tv.elrarex.bojo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

public class JoboSetupActivity extends AppCompatActivity
{
    /**
     * Set at the start of onCreate and cleared in onDestroy or when onCreate throws, so it is
     * non-null only while a created instance is alive.
     */
    public static JoboSetupActivity Singleton_ = null;
    /**
     * Held without its query part, so later comparisons ignore query parameters.
     */
    private String start_url_;
    private String start_title_;
    private String start_subtitle_;
    private WebView webView_;

    /**
     * Public and callable again on a live instance; each call replaces the header texts and both
     * WebView clients, then loads the new URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void Show(String title, String subtitle, String url)
    {
        // Set Title
        TextView titleView = (TextView)findViewById(R.id.SetupSettings);
        TextView subtitleView = (TextView)findViewById(R.id.SetupTextSubtitle);
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // Show Wizard
        webView_ = (WebView)findViewById(R.id.setup);
        webView_.getSettings().setJavaScriptEnabled(true);
        webView_.getSettings().setSupportMultipleWindows(true);
        // New windows are opened in the external browser
        webView_.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
            {
                // The URL comes from the hit-test result of the last touch, that is, the element
                // the user pressed.
                WebView.HitTestResult result   = webView_.getHitTestResult();
                String                data     = result.getExtra();
                JoboActivity.openChromeBrowser(JoboSetupActivity.this, data);
                // Returning false tells WebView that no new window was created.
                return false;
            }
        });
        webView_.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url)
            {
                // Loading the URL here and returning true keeps every link inside this WebView, so
                // none is handed to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView_.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so the instance is published even if a later step fails;
        // the catch below clears it again.
        Singleton_ = this;
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_setup);
            // Retrieve Button
            ImageButton buttonGoBack = (ImageButton)findViewById(R.id.setup_go_back);
            buttonGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Get Url
            Bundle args          = getIntent().getExtras();
            // If the intent has no extras, args is null and this throws; the catch then clears
            // Singleton_, leaving the start fields null.
            String Url           = args.getString("Url");
            String Title         = args.getString("Title");
            String Subtitle      = args.getString("Subtitle");
            // Load wizard
            Show(Title, Subtitle, Url);
            // Save Details
            start_url_      = cleanupUrl(Url);
            start_title_    = Title;
            start_subtitle_ = Subtitle;
        } catch (Exception e) {
            Singleton_ = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Singleton_ = null;
    }

    @Override
    public void onBackPressed()
    {
        // GET URLs
        if (    webView_ != null
             && webView_.canGoBack()
             )
        {
            // Example: a current page "step2?id=7" becomes "step2"; if the start page is "start",
            // the two differ and Back stays inside the wizard.
            String currentUrl = cleanupUrl(webView_.getUrl());
            if (    currentUrl != null
                 && currentUrl.equals(start_url_) == false
                 )
            {
                // Get History
                WebBackForwardList mWebBackForwardList = webView_.copyBackForwardList();
                // Index
                if (mWebBackForwardList.getCurrentIndex() > 0)
                {
                    // Get Previous Item
                    String historyUrl = cleanupUrl(mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()-1).getUrl());
                    // When the step back lands on the start page, the header given at start is put
                    // back, in case a later Show call replaced it.
                    if (   historyUrl != null
                        && historyUrl.equals(start_url_)
                       )
                    {
                        TextView titleView = (TextView)findViewById(R.id.SetupSettings);
                        TextView subtitleView = (TextView)findViewById(R.id.SetupTextSubtitle);
                        titleView.setText(start_title_);
                        subtitleView.setText(start_subtitle_);
                    }
                }
                // Go Back
                webView_.goBack();
                return;
            }
        }
        // At the start of the wizard
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reload the page if it has been available
        if (    webView_ != null
                && webView_.getUrl() != null
                )
        {
            // Runs only once a page has been loaded, so coming back to the activity refreshes the
            // wizard's current step.
            webView_.reload();
        }
    }

    // Strips the query part of the url
    private String cleanupUrl(String url)
    {
        if (url != null)
        {
            // Cuts at the first "?": "page?a=1?b=2" becomes "page". A URL with no "?" comes back
            // unchanged, and null comes back as null.
            int pos = url.indexOf("?");
            if (pos >= 0)
            {
                url = url.substring(0, pos);
            }
        }
        return url;
    }
}
