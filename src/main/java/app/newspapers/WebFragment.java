/*
 * Sets up the WebView returned by the inherited T(): it installs a client whose a(String) returns
 * false, enables JavaScript but blocks automatic window opening, and turns on an app cache stored
 * in a private app directory.
 */
package app.newspapers;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebFragment extends haibison.android.fad7.a.a {

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        WebView webView = T();
        webView.setWebViewClient(new b() {
            @Override
            protected boolean a(String url) {
                return false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        // getDir creates the private directory when it does not exist yet.
        webSettings.setAppCachePath(getActivity().getDir("WebView-cache", Context.MODE_PRIVATE).getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
    }
}
