/*
 * A WebView subclass that adds two public fields, last_scr and scroll, and passes scroll changes
 * straight to WebView. Both shorter constructors chain into the three-argument one with null
 * attributes and style 0.
 */
package ro.ixdenex.aplicatia4;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public int last_scr = 0;
    public Boolean scroll = false;

    public CustomWebView(Context context) {
        this(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }


}
