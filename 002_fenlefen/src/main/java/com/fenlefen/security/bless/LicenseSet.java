package com.fenlefen.security.bless;

import com.fenlefen.common.util.SimpleDateFormatPool;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
*
* This class is meant to read the license information from a license directory.
*
*/
public final class LicenseSet {
    /**
     * Constant for default directory in which the license file should be placed.
     */
    public static final String DEFAULT_LICENSE_DIR = "conf/licenses";
    static {
        // The native methods below are bound from the jnimisc library, which is loaded once when
        // the class is initialised.
        java.lang.System.loadLibrary("jnimisc");
    }

    /**
     * Returns values for license features with a given name.
     * Some features might allow for multiple values to be
     * specified. In which case, an arraylist is used.
     *
     * @param feature The name of the feature to retrieve.
     * @return The list of values of the named feature as declared in the license file.
     */
    public native java.util.ArrayList<String> getFeature(String feature) throws LicenseException;
    private static native long createLicenseSet(String licenseDir) throws LicenseException;
    public native void destroyLicenseSet();
    public static native java.util.Map<String,java.util.ArrayList<String>> getHostIds();
    /**
     * Handle returned by createLicenseSet or passed to the private constructor.
     */
    private long cookie;

    private LicenseSet(long v) {
        this.cookie = v;
    }

    public LicenseSet(String licenseDir) throws LicenseException {
        this.cookie = createLicenseSet(licenseDir);
    }


    /**
     * Releases the native license set.
     */
    @Override
    protected void finalize() {
        // The JVM calls finalize at most once per object, so the native set is released once per
        // instance.
        destroyLicenseSet();
    }


    /**
     * Determines whether this license set allows the use of a specific feature.
     * No regard is given to the returned value. So if a negative value has been
     * set for a license, this would still return <code>true</code>.
     *
     * @param feature The name of the feature to check of existence.
     * @return <code>true</code> if this license set has that feature, <code>false</code> otherwise.
     * @throws LicenseException 
     */
    public boolean hasFeature(String feature) throws LicenseException {
        java.util.ArrayList<String> arr = getFeature(feature);
        // A feature counts as present only when it has at least one value. A null list and an
        // empty list both give false.
        return (arr != null && arr.size() > 0);
    }

    /**
     * Determines whether this license set allows the use of a specific
     * feature's specific value. No regard is given to the returned value.
     * So if a negative value has been set for a license, this would still
     * return <code>true</code>.
     *
     * @param feature The name of the feature to check of existence.
     * @param value The value of the feature to check of existence.
     * @return <code>true</code> if this has that feature and value, <code>false</code> otherwise.
     * @throws LicenseException 
     */
    public boolean hasFeature(String feature, String value) throws LicenseException {
        java.util.ArrayList<String> arr = getFeature(feature);
        if (arr != null && arr.size() > 0) {
            // Values must match exactly, including case.
            for (String s: arr) if (s.equals(value)) return true;
        }
        return false;
    }

    /**
     * Simple checks for component license validation.
     * 
     * @param component The name of the licensed product feature to check.
     * @param majorVersion The major version that the license must cover.
     * @return <code>true</code> if the licensed major version is not lower than <code>majorVersion</code>, <code>false</code> otherwise.
     * @throws LicenseException if no license is found for the component.
     */
    public final boolean validate(String component, int majorVersion) throws LicenseException {
        if (!hasFeature(component)) {
            Trace.error("No license found for the product named: " + component);
            throw new LicenseException("No license found for the product named: " + component);
        }
        // Only the first version value is read, and only the part before its first dot: "7.5.3"
        // gives 7 and "8" gives 8. A missing or empty version feature passes. A non-numeric part
        // throws NumberFormatException.
        java.util.ArrayList<String> lver = getFeature("version");
        if (lver != null && lver.size() > 0) {
            String vers = lver.get(0);
            int firstDot = vers.indexOf('.');
            String majorVersionNumber = firstDot == -1 ? vers : vers.substring(0, firstDot);
            int licenseMajorVersion = Integer.parseInt(majorVersionNumber);
            // Equal versions pass: a licensed major of 7 passes for 7 and fails for 8.
            if (licenseMajorVersion < majorVersion) {
                return false;
            }
        }
        return true;
    }

    public final String getExpiration() throws LicenseException {
        java.util.ArrayList<String> expiry = getFeature("expires");
        if(expiry != null && expiry.size() > 0) {
            String temp = expiry.get(0);
            // The expires value is in seconds since the epoch and is scaled to milliseconds, so
            // 1000000000 becomes 1000000000000 ms. A non-numeric value throws
            // NumberFormatException.
            Date date = new Date (Long.parseLong(temp) * 1000L);
            return SimpleDateFormatPool.formatGMT(SimpleDateFormatPool.UTC_DATE_FORMAT, date);
        }
        // Without an expires feature the license has no expiry.
        return "never";
    }

    /**
     * Returns host ids for a given host id type.
     *
     * @param idType The HostId type.
     * @return The host id(s) for this type.
     */
    public ArrayList<String> getHostId(String idType) {
		Map<String, ArrayList<String>> hids = getHostIds();
		// A type with no entry gives an empty list, never null.
		ArrayList<String> al = hids.get(idType);
		if (al == null) {
			return new ArrayList<String>();
		}
		else {
			al.remove("0.0.0.0");
			return al;
		}
    }
}
