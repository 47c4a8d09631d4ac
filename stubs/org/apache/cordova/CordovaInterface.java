// Stand-in for Cordova's CordovaInterface: what a Cordova plugin reaches of its host.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;

public interface CordovaInterface {

    Activity getActivity();

    Context getContext();
}
