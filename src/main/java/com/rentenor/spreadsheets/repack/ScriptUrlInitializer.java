package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

/**
 * Sets the deployment id of the sheet script, which every script URL carries as
 * SpreadSheets.deploymentId.
 */
public final class ScriptUrlInitializer {
    /**
     * Stored on SpreadSheets, not used as a URL on its own.
     */
    public static final String DEPLOYMENT_ID = "AKfycbzSpreadSheetsWebApp";

    public ScriptUrlInitializer() {
        // Writes a static field, so every new instance sets the same value for all SpreadSheets.
        SpreadSheets.deploymentId = DEPLOYMENT_ID;
    }
}
