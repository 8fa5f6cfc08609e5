package com.sybase.esp.system.license;

import com.sybase.sylapi.SyLAPIListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the logging and expiry callbacks received from SySAM.
 * <p>
 * The Listener receives a call to the expiry handler method if a License
 * associated with a feature expires. The license is marked as expired and its
 * expiry action is run. SySAM status messages and warnings are logged.
 */
public class LicenseListener implements SyLAPIListener {
    /**
     * Logs a SySAM message.
     *
     * @param severity
     *            - The severity of the log event with the following possible
     *            values:
     *            <ul>
     *            <li>20
     *            <li>40
     *            <li>60
     *            <li>80
     *            <li>100
     *            </ul>
     * @param messageNumber
     *            - The number of the log message.
     * @param message
     *            - The 'raw' message string received from SySAM.
     */
    public void displayMsg(int severity, int messageNumber, String message) {
        // Severity 60 is logged at info while 20, 40 and 80 go to warn and 100 to error, all under
        // the same "Warning" prefix.
        Log log = LogFactory.getLog(LicenseListener.class);

        switch (severity) {
        case 20:
            log.warn("Warning " + messageNumber + ": " + message);
            break;
        case 40:
            log.warn("Warning " + messageNumber + ": " + message);
            break;
        case 60:
            log.info("Warning " + messageNumber + ": " + message);
            break;
        case 80:
            log.warn("Warning " + messageNumber + ": " + message);
            break;
        case 100:
            log.error("Warning " + messageNumber + ": " + message);
            break;
        default:
            // Any severity outside the five listed values is logged at error level.
            log.error("FIX ME! Error severity not set:" + messageNumber + message);
        }
    }

    /**
     * Gets the feature, version, filter and duplicate group of a License that
     * has expired. The License is marked as expired and, if the user provided
     * an ExpiryCallback, it is executed. If no callback was provided, the
     * process only exits if the expired License refers to the core feature.
     * The process also exits if the expired license is unknown.
     *
     * @param feature_name
     *            - The feature of the expired license.
     * @param feature_version
     *            - The version of the expired license.
     * @param filter
     *            - The filter of the expired license.
     * @param duplicate_group
     *            - The extra identifier used to differentiate between several
     *            instances of the same product running on the same machine.
     * @param number
     *            - The number passed by SySAM.
     */
    public void expiryHandler(String feature_name, String feature_version, String filter, String duplicate_group,
            int number) {
        LicenseManager lm_instance = LicenseManager.getInstance();

        // The heartbeat is stopped before the map lookup, so it ends even when the expired core
        // license is not found.
        if (lm_instance.isCoreFeature(feature_name)) {
            lm_instance.stopHeartbeat();
        }

        License license = null;

        // The lookup and the status change are done together under this listener's lock; the
        // expiry action runs outside it.
        synchronized (this) {
            license = lm_instance.getLicense(feature_name, feature_version, filter, duplicate_group);

            if (license != null) {
                license._license_status = License.LicenseStatus.License_Expired;
            } else {
                /**
                 * TODO: Should be release all licenses when one of them is
                 * expired?
                 */
                System.exit(1);
            }
        }

        // A supplied callback replaces the default handler, so a core feature with a callback does
        // not exit unless the callback does.
        if (license._expiryCallback != null) {
            license._expiryCallback.execute();
        } else {
            license.defaultExpiryHandler();
        }
    }
}
