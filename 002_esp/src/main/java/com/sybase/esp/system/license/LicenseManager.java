package com.sybase.esp.system.license;

import com.sybase.sylapi.SyLAPI;
import com.sybase.sylapi.SyLAPIException;
import com.sybase.sylapi.SyLAPILicense;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton that handles license check out/check in and stores the checked
 * out licenses in its License HashMap.
 * <p>
 * The default core feature is "ESP_CORE" and can be changed with
 * setCoreFeature. The core feature must be successfully checked out before
 * any other features are checked out.
 * <p>
 * The LicenseManager initialize method initializes the licensing module with
 * values that have been explicitly set by the setLicenseFolder /
 * setPropertisFile methods, or else with environment variable values.
 * ESP_LICENSES and ESP_LICENSES_PROPERTIES environment variables are used if
 * available. If not, the SYBASE or ESP_HOME variable is used along with
 * "SYSAM-2_0" to build the license folder and license properties file path
 * names. Initialization is only done once.
 * <p>
 * Each check in decrements the checked out times of a license. When it drops
 * to 0, the license is checked in to SySAM and removed from the map; for the
 * core feature the heartbeat is stopped as well.
 * <p>
 * Checking out the core feature starts the heartbeat thread, which reports to
 * SySAM at the heartbeat interval. If the thread was already started once, a
 * new thread is created.
 */
public class LicenseManager {
    public static final String SY_ESP = "ESP_CORE";

    public static final String PROPERTY_CLUSTERING = "CL";
    public static final String PROPERTY_LICENSE = "LICENSE";
    public static final String PROPERTY_LICENSE_TYPE = "LT";
    public static final String PROPERTY_PRODUCT_EDITION = "PE";

    /**
     * Grace period stored for every grace property that has no value when policy 3 is used.
     */
    public static final String TEST_GRACE_PERIOD = "100";
    /**
     * Heartbeat interval in milliseconds used under policy 3 when none is stored; stored values
     * are capped at MAX_TEST_HEARTBEAT_INTERVAL.
     */
    public static final int TEST_HEARTBEAT_INTERVAL = 30000;
    public static final int MAX_TEST_HEARTBEAT_INTERVAL = 60000;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; it fits in int, but any larger factor would overflow
     * before widening to long.
     */
    public static final long ESP_LICENSES_HEARTBEAT_INTERVAL = 1000 * 60 * 60 * 24; // one
    // day

    public static final String DEFAULT_ESP_FEATURE_VERSION = "2011.0101";

    /**
     * Gets the instance of the LicenseManager.
     *
     * @return The License Manager instance.
     */
    public static synchronized LicenseManager getInstance() {
        if (_instance == null) {
            _instance = new LicenseManager();
        }

        return _instance;
    }

    /**
     * Checks in a license and decrements its checked out times by one.
     *
     * @param feature_name
     *            - The feature of the license.
     * @param feature_version
     *            - The product version of the license.
     * @param filter
     *            - The filter of the license.
     * @param duplicate_group
     *            - The extra identifier used to differentiate several instances
     *            of the same product running on the same machine.
     * @return Returns true if the checked in license could be found, false
     *         otherwise.
     */
    public boolean checkInLicense(String feature_name, String feature_version, String filter, String duplicate_group) {
        return checkInLicense(getLicense(feature_name, feature_version, filter, duplicate_group));
    }

    /**
     * Checks in a single license and decrements its checked out times by one.
     * The license is identified by its hash. If the checked out times have
     * reached zero, the license is checked in to SySAM and removed from the
     * Licenses Map.
     *
     * @param license
     *            - A license instance to be checked in.
     * @return Returns true if the checked in license could be found, false
     *         otherwise.
     */
    public boolean checkInLicense(License license) {

        /* Make sure the license object is a valid one. */
        if (license == null) {
            return false;
        }

        // The lock guards the count and the map; checkOutLicense synchronizes on the same
        // instance.
        synchronized (this) {
            /* Check input parameter */
            if (license._feature_name == null || license._feature_name.length() == 0) {
                return false;
            }

            /* Check if the license instance exist. */
            if (getLicense(license._feature_name, license._feature_version, license._filter,
                    license._duplicate_group) == null) {
                return false;
            }

            /* Decrement the license's check out amount */
            --license._checked_out_times;

            // A positive count only drops the count; SySAM check-in and map removal happen on the
            // last check-in.
            if (license._checked_out_times > 0) {
                return true;
            } else if (isCoreFeature(license._feature_name)) {
                // Clearing this flag makes later non-core checkouts fail until the core feature is
                // checked out again.
                _core_feature_started = false;
                stopHeartbeat();
            }

            try {
                // A SySAM failure is only printed; the license is still removed and true is
                // returned.
                _sylapi.checkin(license._sylapiLicense);
            } catch (SyLAPIException e) {
                e.printStackTrace();
            }

            _licenses.remove(license.hash());
        }

        return true;
    }

    /**
     * Defaults: version DEFAULT_ESP_FEATURE_VERSION, null filter and group, soft check, no
     * callback.
     */
    public License checkOutLicense(String feature_name) {
        return checkOutLicense(feature_name, DEFAULT_ESP_FEATURE_VERSION);
    }

    public License checkOutLicense(String feature_name, String feature_version) {
        return checkOutLicense(feature_name, feature_version, null);
    }

    public License checkOutLicense(String feature_name, String feature_version, String filter) {
        return checkOutLicense(feature_name, feature_version, filter, null);
    }

    public License checkOutLicense(String feature_name, String feature_version, String filter,
            String duplicate_group) {
        return checkOutLicense(feature_name, feature_version, filter, duplicate_group, true);
    }

    public License checkOutLicense(String feature_name, String feature_version, String filter,
            String duplicate_group, boolean is_soft_check) {
        return checkOutLicense(feature_name, feature_version, filter, duplicate_group, is_soft_check, null);
    }

    /**
     * Checks out a single license. If the license is already in the Licenses
     * map, its check out times are incremented and it is returned. Otherwise a
     * new license is checked out from SySAM and added to the map.
     * <p>
     *
     * @param feature_name
     *            - The feature name that the application wants to check out.
     * @param feature_version
     *            - The product version of which licenses are to be checked out.
     * @param filter
     *            - An optional filter name for the licenses.
     * @param duplicate_group
     *            - An extra identifier to differentiate between several
     *            instances of the same product running on the same machine.
     * @param is_soft_check
     *            - Selects the soft checkout flags instead of the strict ones.
     * @param cb
     *            - The ExpiryCallback to be run when the license expires.
     * @return The checked out license, or null if the checkout failed.
     */
    public synchronized License checkOutLicense(String feature_name, String feature_version, String filter,
            String duplicate_group, boolean is_soft_check, ExpiryCallback cb) {

        /* Look for an already checked out license */
        License license = getLicense(feature_name, feature_version, filter, duplicate_group);

        /**
         * If the license was found in the hash map increment the check out
         * count and return the license.
         */
        if (license != null) {
            // A repeated checkout reuses the stored license without contacting SySAM and keeps its
            // original callback; cb is ignored.
            ++license._checked_out_times;
            return license;
        }

        license = new License(feature_name, feature_version, filter, duplicate_group);

        if (cb != null) {
            license.setExpiryCallback(cb);
        }

        return checkOutLicense(license, is_soft_check);
    }

    /**
     * Initializes the module once. The license folder and properties file
     * paths are taken from the explicitly set values or else from environment
     * variables, and SyLAPI is initialized with them. In strict test policy
     * the test grace periods, install date and heartbeat interval are set.
     */
    private synchronized boolean initialize() {
        /* The module is initialized, so do not do anything */
        if (_initialized) {
            return true;
        }

        // Policy 3 turns on tracing and, below, the test grace and heartbeat settings.
        if (_policy == 3) {
            traceSysam();
        }

        String sybaseHome = System.getenv("SYBASE");
        if (sybaseHome != null) {
            sybaseHome = sybaseHome.trim();
        }

        String esp_home = System.getenv("ESP_HOME");
        if (esp_home != null) {
            esp_home = esp_home.trim();
        }

        String sysam_home = null;
        if (sybaseHome != null && !sybaseHome.trim().isEmpty()) {
            sysam_home = sybaseHome + "/SYSAM-2_0";
        } else {
            // If SYBASE is unset and ESP_HOME is unset too, this yields "null/../SYSAM-2_0".
            sysam_home = esp_home + "/../SYSAM-2_0";
        }

        // Explicitly set paths win; environment variables fill in only blank values.
        if (_license_folder == null || _license_folder.trim().length() == 0) {
            _license_folder = System.getenv("ESP_LICENSES");
            if (_license_folder == null || _license_folder.trim().isEmpty()) {
                // sysam_home always has a suffix appended, so this check never returns false.
                if (sysam_home.isEmpty()) {
                    return false;
                }

                _license_folder = sysam_home + "/licenses";
            }
        }

        if (_properties_file == null || _properties_file.trim().length() == 0) {
            _properties_file = System.getenv("ESP_LICENSES_PROPERTIES");
            if ((_properties_file == null || _properties_file.trim().length() == 0)
                    && (esp_home != null && !esp_home.isEmpty())) {
                _properties_file = esp_home + "/sysam/esp_license.prop";
            }
        }

        // Last fallback: a properties file inside the license folder, with a test-specific name
        // under policy 3.
        if (_properties_file == null || _properties_file.trim().length() == 0) {
            _properties_file = _license_folder
                    + (_policy == 3 ? "/esp_license_test.prop" : "/esp_license.prop");
        }

        if (System.getenv("ESP_LANG") != null && System.getenv("ESP_LANG").length() != 0) {
            _locale = System.getenv("ESP_LANG");
        }

        String localesFile = null;
        if (sysam_home != null && !sysam_home.isEmpty()) {
            localesFile = sysam_home + "/locales/unicode/sylapi";
        }

        // Normalizing collapses "dir/../SYSAM-2_0" style segments; any failure leaves the path as
        // it was.
        try {
            _properties_file = new File(_properties_file).toPath().normalize().toString();
        } catch (Throwable t) {
        }

        try {
            _license_folder = new File(_license_folder).toPath().normalize().toString();
        } catch (Throwable t) {
        }

        // A missing locales directory is passed on as null; with localesFile null the File
        // constructor throws and the value stays null.
        try {
            File localeDir = new File(localesFile);
            localesFile = localeDir.toPath().normalize().toString();

	    if (! localeDir.exists()) {
		localesFile = null;
	    }
        } catch (Throwable t) {
        }

        // An init failure is only printed; the module is still marked initialized below and never
        // retried.
        try {
            /* Initialize the SysAM manager */
            _sylapi.init(_policy, "Sybase Event Stream Processor Engine", "Server Instance", _license_folder,
                    new LicenseListener(), null, _properties_file, new Locale(_locale), localesFile);
        } catch (SyLAPIException e) {
            e.printStackTrace();
        }

        /* Set the test grace periods, install date and heartbeat interval */
        if (_policy == 3) {
            // Each grace property keeps its stored value, or gets TEST_GRACE_PERIOD when blank.
            final String[] grace_properties = { "policy.grace.install", "policy.grace.runtime", "policy.grace.support" };
            String grace_period;

            try {
                for (int i = 0; i < grace_properties.length; i++) {
                    grace_period = _sylapi.retrieveProperty(grace_properties[i], false);

                    /**
                     * Fall back to the test grace period when none is stored.
                     */
                    if (grace_period == null || grace_period.trim().length() == 0) {
                        grace_period = TEST_GRACE_PERIOD;
                    }

                    _sylapi.storeProperty(grace_properties[i], grace_period, false);
                }

                // The install date is reset to the current time on every policy 3 initialization.
                _sylapi.setInstallDate(new Date());

                String tmpProperty = _sylapi.retrieveProperty("policy.heartbeat.interval", false);
                if (tmpProperty == null || tmpProperty.trim().length() == 0) {
                    _heartbeat_interval = TEST_HEARTBEAT_INTERVAL;
                } else if (Integer.valueOf(tmpProperty) > MAX_TEST_HEARTBEAT_INTERVAL) {
                    // over max interval is not allowd in Test mode
                    _heartbeat_interval = MAX_TEST_HEARTBEAT_INTERVAL;
                } else {
                    _heartbeat_interval = Integer.valueOf(tmpProperty);
                }

                // The resolved interval is written back so SySAM and the heartbeat thread use the
                // same value.
                _sylapi.storeProperty("policy.heartbeat.interval", Long.toString(_heartbeat_interval), false);
                _cpu_cores = _sylapi.getLogicalCPUs();
            } catch (SyLAPIException e) {
                e.printStackTrace();
            }
        }

        _initialized = true;

        return true;
    }

    private License checkOutLicense(License license, boolean is_soft_check) {

        /* Make sure the license manager is initialized before doing anything */
        if (initialize() == false) {
            return null;
        }

        SyLAPILicense sylapi_license = null;
        Log log = LogFactory.getLog("com.sybase.esp");

        // Non-core features require the core feature to be checked out first; otherwise the
        // checkout fails with null.
        if (isCoreFeature(license._feature_name) == false && _core_feature_started == false) {
            log.error("Error: the core feature " + _core_feature + " has not been started");
            return null;
        }

        try {
            /**
             * Soft check and strict check use different checkout flags.
             */
            int checks = is_soft_check ? 0x4000000 : 0x84000000;

            sylapi_license = _sylapi.checkout(license._feature_name, license._feature_version, license._filter,
                    license._duplicate_group, 1, checks);

            // Grace bits are tested in order install, runtime, support, so the first bit set
            // decides the status.
            if ((sylapi_license.status & 0x1000) != 0)
             {
                license._license_status = License.LicenseStatus.License_Install_Graced;
                license.setLicenseType("Grace");
            } else if ((sylapi_license.status & 0x2000) != 0) {
                license._license_status = License.LicenseStatus.License_Runtime_Graced;
                license.setLicenseType("Grace");
            } else if ((sylapi_license.status & 0x4000) != 0) {
                license._license_status = License.LicenseStatus.License_Support_Graced;
                license.setLicenseType("Grace");
            } else {
                license._license_status = License.LicenseStatus.License_Active;
                license.setLicenseType(_sylapi.getLicenseAttr(sylapi_license, PROPERTY_LICENSE_TYPE));
            }

            license._numLicenses = sylapi_license.quantity;
            license.setProductEdition(_sylapi.getLicenseAttr(sylapi_license, PROPERTY_PRODUCT_EDITION));

            /**
             * If the checked out license is the core feature, start the
             * heartbeat if needed and retrieve the clustering information
             * from the SyLAPILicense instance.
             */
            if (isCoreFeature(license._feature_name)) {
                /**
                 * Start the heartbeat thread if it was not already started.
                 */
                if (_core_feature_started == false) {
                    startHeartbeat();
                }

                _core_feature_started = true;
                String clusteringNum = _sylapi.getLicenseAttr(sylapi_license, PROPERTY_CLUSTERING);
                if (clusteringNum != null && clusteringNum.trim().length() > 0) {
                    // A non-numeric clustering attribute throws NumberFormatException, which is
                    // not caught here.
                    license._clustering = Integer.valueOf(clusteringNum);
                }
            }

            // A new license begins with one checkout, recorded only after SySAM accepted it.
            ++license._checked_out_times;

            /* Save the sylapi license instance for future use. */
            license._sylapiLicense = sylapi_license;

            /**
             * Insert license and return a pointer to the added license
             * instance.
             */
            _licenses.put(license.hash(), license);
        } catch (SyLAPIException e) {
            e.printStackTrace();
            return null;
        }

        return license;
    }

    /**
     * Gets a single license. The particular licenses are identified from the
     * passed in License instance's hash. The check out times are not
     * incremented.
     *
     * @param feature
     *            - The feature name of the license.
     * @param version
     *            - The product version of the license.
     * @param filter
     *            - An optional filter name for the licenses.
     * @param group
     *            - An extra identifier to differentiate between several
     *            instances of the same product running on the same machine.
     * @return Obtained license instance. Otherwise, returns null if no valid
     *         license exist.
     */
    public License getLicense(String feature, String version, String filter, String group) {
        License license = null;
        // A throwaway License is built only to compute the same key as stored licenses.
        License tmpLicense = new License(feature, version, filter, group);
        int licenseHash = tmpLicense.hash();

        if (_licenses.containsKey(licenseHash)) {
            license = _licenses.get(licenseHash);
        }

        return license;
    }

    /**
     * Gets a property from the Sysam Context
     *
     * @param name
     *            - The name of the property
     * @return Obtained property value. Otherwise, returns null if not such property.
     */
    public String getProperty(String name) {
        String tmpProperty = null;

        // Calling this initializes the module if needed; a null name returns null without doing
        // so.
        if (null == name || false == initialize()) {
            return null;
        }

        try {
            tmpProperty = _sylapi.retrieveProperty(name, false);
        } catch (SyLAPIException e) {
            e.printStackTrace();
            tmpProperty = null;
        }

        return tmpProperty;
    }

    /**
     * a LicenseHeartbeat thread that would only be invoked when a the method
     * startHeartbeat is used to start it.
     */
    private class LicenseHeartbeatThread extends Thread {
        long _hb_interval = 0;
        /**
         * Plain field written by another thread; the loop may not observe stopRequest promptly.
         */
        boolean _heartbeat_started = true;

        /**
         * Initialize the heartbeat interval.
         *
         * @param interval
         *            in milliseconds.
         */
        void initialize(long interval) {
            _hb_interval = interval;
        }

        /**
         * Executes a loop that sends a heartbeat to the Sysam manager. The
         * loop continues until a stop is requested. The thread sleeps for the
         * interval before invoking the SyLAPI doHeartbeat method.
         *
         * @see java.lang.Thread#run()
         */
        public void run() {
            // The stop flag is checked only between iterations, so one more heartbeat can be sent
            // after a stop request.
            while (_heartbeat_started && _hb_interval > 0
                    && LicenseManager.getInstance()._sylapi != null) {

                try {
                    // Interruption is printed and the heartbeat still follows; it does not end the
                    // loop.
                    sleep(_hb_interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    LicenseManager.getInstance()._sylapi.doHeartbeat();
                } catch (SyLAPIException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Stops the thread execution by toggling the _heartbeat_started
         * boolean.
         */
        void stopRequest() {
            _heartbeat_started = false;
        }

    }

    /**
     * Checks if a license feature is the core feature by comparing it with
     * the configured core feature name.
     *
     * @param feature_name
     *            The feature that will be used for the comparison.
     * @return Returns true if the feature is the core feature. Otherwise
     *         returns false.
     */
    public boolean isCoreFeature(String feature_name) {
        // Null or empty on either side is never core, even if both match.
        if (_core_feature == null || feature_name == null || _core_feature.length() == 0 || feature_name.length() == 0) {
            return false;
        } else {
            return _core_feature.equals(feature_name);
        }
    }

    /**
     * Sets the _core_feature variable.
     *
     * @param feature_name
     *            The feature name of the new core feature.
     */
    public void setCoreFeature(String feature_name) {
        _core_feature = feature_name;
    }

    /**
     * Sets the interval at which the heartbeat is sent to SySAM.
     *
     * @param interval
     *            The interval in milliseconds.
     */
    public void setHeartbeatInterval(long interval) {
        _heartbeat_interval = interval;
    }

    /**
     * Sets the module's license folder.
     *
     * @param license_folder
     */
    public void setLicenseFolder(String license_folder) {
        _license_folder = license_folder;
    }

    /**
     * Sets the module's policy variable.
     *
     * @param policy
     */
    public void setPolicy(int policy) {
        _policy = policy;
    }

    /**
     * Sets the module's properties file.
     *
     *
     * @param properties_file
     */
    public void setPropertisFile(String properties_file) {
        _properties_file = properties_file;
    }

    /**
     * Starts the heartbeat thread so that a heartbeat is sent to SySAM on a
     * regular time interval.
     *
     */
    public void startHeartbeat() {
        /**
         * A thread can only be started once, so a new thread is created if
         * the current one was already started.
         */
        _lht.initialize(_heartbeat_interval);

        try {
            // start throws IllegalThreadStateException on a thread already started, which triggers
            // the replacement thread.
            _lht.start();
        } catch (IllegalThreadStateException e) {
            _lht = new LicenseHeartbeatThread();
            _lht.initialize(_heartbeat_interval);
            _lht.start();
        }
    }

    /**
     * Stop the heartbeat thread.
     *
     */
    public void stopHeartbeat() {
        // Only signals the current thread; it may still be sleeping and send one more heartbeat.
        _lht.stopRequest();
    }

    /**
     * Enables SySAM trace output.
     */
    public void traceSysam() {
        _sylapi.enableTracing(true);
    }

    LicenseManager() {
        // Default policy 1; setPolicy must be called before the first initialize to have effect.
        _policy = 1;
        _heartbeat_interval = ESP_LICENSES_HEARTBEAT_INTERVAL;
        _licenses = new HashMap<Integer, License>();
        _sylapi = new SyLAPI();
        _lht = new LicenseHeartbeatThread();
    }

    private LicenseHeartbeatThread _lht;
    private static LicenseManager _instance = null;
    /**
     * Core feature defaults to ESP_CORE and can be replaced with setCoreFeature.
     */
    private String _core_feature = SY_ESP;
    private String _license_folder = "";
    private String _properties_file = "";
    private String _locale = "en_US";
    private boolean _initialized = false;
    private boolean _core_feature_started;
    private int _policy;
    private long _heartbeat_interval;
    private int _cpu_cores = 0;

    private HashMap<Integer, License> _licenses;

    private SyLAPI _sylapi;

}
