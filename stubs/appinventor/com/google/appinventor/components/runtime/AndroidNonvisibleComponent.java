// Stand-in for App Inventor's runtime (the host that loads this extension): only what the extension calls.
package com.google.appinventor.components.runtime;

/** Base of a component that is not shown on the screen. */
public abstract class AndroidNonvisibleComponent {
    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
