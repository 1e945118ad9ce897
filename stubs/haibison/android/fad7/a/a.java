/*
 * Stand-in for haibison's fad7 library: a fragment holding a WebView, which loads the URL given in its arguments.
 */
package haibison.android.fad7.a;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class a extends Fragment {

    /** String: the URL to load. */
    public static final String EXTRA_URL = a.class.getName() + ".URL";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return webView = new WebView(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(EXTRA_URL))
            webView.loadUrl(getArguments().getString(EXTRA_URL));
    }

    /** @return the web view. */
    public WebView T() {
        return webView;
    }

    /** A client that asks {@link #a(String)} whether it handles a URL, or the web view loads it. */
    public static abstract class b extends WebViewClient {

        protected abstract boolean a(String url);

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return a(url);
        }
    }
}
