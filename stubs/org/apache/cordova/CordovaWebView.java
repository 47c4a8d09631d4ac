// Stand-in for Cordova's CordovaWebView: loads a URL, or runs a javascript: one, in the page.
package org.apache.cordova;

public interface CordovaWebView {

    void loadUrl(String url);
}
