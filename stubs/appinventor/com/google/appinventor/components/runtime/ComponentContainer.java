// Stand-in for App Inventor's runtime (the host that loads this extension): only what the extension calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** What a component is built in: the screen's Activity and its Form. */
public interface ComponentContainer {
    Activity $context();

    Form $form();
}
