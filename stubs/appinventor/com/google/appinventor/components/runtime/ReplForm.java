// Stand-in for App Inventor's runtime (the host that loads this extension): only what the extension calls.
package com.google.appinventor.components.runtime;

/** The screen of the companion app, where blocks are tried live. */
public class ReplForm extends Form {
}
