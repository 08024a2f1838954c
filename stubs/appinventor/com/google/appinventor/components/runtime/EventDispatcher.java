// Stand-in for App Inventor's runtime (the host that loads this extension): only what the extension calls.
package com.google.appinventor.components.runtime;

/** Hands a component's event to the Form it was built with. */
public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        // Goes straight to the form, skipping App Inventor's lookup of the event's registered
        // handlers.
        return component.form.dispatchEvent(component, eventName, args);
    }
}
