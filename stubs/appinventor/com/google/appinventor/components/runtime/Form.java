// Stand-in for App Inventor's runtime (the host that loads this extension): only what the extension calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * A screen: an Activity that is its own container. App Inventor's compiled screen overrides
 * dispatchEvent to run the blocks of an event; here the example and the tests do.
 */
public class Form extends Activity implements ComponentContainer {
    @Override
    public Activity $context() {
        return this;
    }

    @Override
    public Form $form() {
        return this;
    }

    /** Receives an event of one of the screen's components; true when a block handled it. */
    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object[] args) {
        return false;
    }
}
