package com.sybase.esp.system.license;

import com.sybase.sylapi.SyLAPILicense;

/**
 * Abstracts a Sybase License, detailing the feature, its version, filter,
 * duplicate group and what happens when the license expires.
 * <p>
 * After successfully checking out a License, it is stored in the Licenses
 * HashMap of the LicenseManager and can be retrieved using the getLicense
 * method.
 * <p>
 * A license is considered to be "checked out" when the checkOutLicense method
 * is successfully invoked. The checked-out count refers to the total number of
 * times the particular license has been successfully checked out. As long as
 * checkInLicense has not been called as many times as the license has been
 * checked out, the license stays in the license map.
 * <p>
 * Checking out the core feature starts a heartbeat thread periodically
 * reporting to SySAM. By default the core feature is:
 * <ul>
 * <li>ESP_CORE
 * </ul>
 * <p>
 * The action taken on expiry can be specified with an ExpiryCallback. If no
 * callback is specified, defaultExpiryHandler exits the process when the
 * expired license belongs to the core feature.
 */
public class License {
    public enum ProductEdition {
        Unknown_Product_Edition,
        Enterprise_Edition,
    }

    public enum LicenseType {
        LicenseType_CP,
        LicenseType_SF,
        LicenseType_DT,
        LicenseType_AC,
        LicenseType_BC,
        LicenseType_EV,
        LicenseType_Grace,
        LicenseType_Unknown,
    }

    public enum LicenseStatus {
        License_None,
        License_Active,
        License_Install_Graced,
        License_Runtime_Graced,
        License_Support_Graced,
        License_Expired,
    }

    /**
     * The key is the four identity fields joined with labels, null counted as empty, folded with
     * hash*33 + char in int arithmetic that wraps on overflow. Two licenses whose fields differ
     * only as null versus "" get the same key, and distinct keys can collide, so a lookup may
     * return another license.
     */
    int hash() {
        String hash_string = "FeatureName:" + (_feature_name == null ? "" : _feature_name) + "FeatureVersion:"
                + (_feature_version == null ? "" : _feature_version) + "Filter:"
                + (_filter == null ? "" : _filter) + "DuplicateGroup:"
                + (_duplicate_group == null ? "" : _duplicate_group);

        int hash = 0;
        for (int i = 0, len = hash_string.length(); i < len; ++i) {
            hash = ((hash << 5) + hash) + hash_string.charAt(i);
        }

        return hash;
    }

    /**
     * The identity fields are fixed here; counts, type, edition and status start at their "nothing
     * known" values until a checkout fills them in.
     */
    License(String feature_name, String feature_version, String filter, String duplicate_group) {
        _feature_name = feature_name;
        _feature_version = feature_version;
        _filter = filter;
        _duplicate_group = duplicate_group;
        _numLicenses = 0;
        _clustering = 0;
        _checked_out_times = 0;
        _license_type = LicenseType.LicenseType_Unknown;
        _product_edition = ProductEdition.Unknown_Product_Edition;
        _license_status = LicenseStatus.License_None;
        _sylapiLicense = null;
        _expiryCallback = null;
    }

    void setExpiryCallback(ExpiryCallback cb) {
        _expiryCallback = cb;
    }

    /**
     * Codes are matched exactly and case-sensitively; null or any unlisted code yields
     * LicenseType_Unknown.
     */
    void setLicenseType(String type) {
        if (type == null) {
            _license_type = LicenseType.LicenseType_Unknown;
            return;
        }

        if (type.equals("CP")) {
            _license_type = LicenseType.LicenseType_CP;
        } else if (type.equals("SF")) {
            _license_type = LicenseType.LicenseType_SF;
        } else if (type.equals("DT")) {
            _license_type = LicenseType.LicenseType_DT;
        } else if (type.equals("AC")) {
            _license_type = LicenseType.LicenseType_AC;
        } else if (type.equals("BC")) {
            _license_type = LicenseType.LicenseType_BC;
        } else if (type.equals("EV")) {
            _license_type = LicenseType.LicenseType_EV;
        } else if (type.equals("Grace")) {
            _license_type = LicenseType.LicenseType_Grace;
        } else {
            _license_type = LicenseType.LicenseType_Unknown;
        }
    }

    /**
     * Only the exact code "EE" maps to Enterprise_Edition; null and every other value map to
     * Unknown_Product_Edition.
     */
    void setProductEdition(String pe) {
        if (pe != null && pe.equals("EE")) {
            _product_edition = ProductEdition.Enterprise_Edition;
        } else {
            _product_edition = ProductEdition.Unknown_Product_Edition;
        }
    }

    /**
     * Non-core features expire silently here; only the core feature ends the process, with exit
     * status 1.
     */
    void defaultExpiryHandler() {
        if (LicenseManager.getInstance().isCoreFeature(_feature_name)) {
            System.exit(1);
        }
    }

    public LicenseStatus getLicenseStatus() {
        return _license_status;
    }

    String _feature_name;
    String _feature_version;
    String _filter;
    String _duplicate_group;
    int _numLicenses;
    int _clustering;
    LicenseType _license_type;
    ProductEdition _product_edition;
    LicenseStatus _license_status;
    /**
     * Number of successful checkouts not yet matched by a check-in; the license leaves the map
     * when it reaches zero.
     */
    int _checked_out_times;
    ExpiryCallback _expiryCallback;
    SyLAPILicense _sylapiLicense;
}
