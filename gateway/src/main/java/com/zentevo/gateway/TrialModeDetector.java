/*
 * Decides whether the gateway runs in trial mode by checking, in order, a system property, an
 * environment variable, a cached answer set by callers, and finally the text of the platform
 * license details reached by reflection. Any failure along the reflective path answers false, and
 * the reflective result is not cached.
 */
package com.zentevo.gateway;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Locale;

public final class TrialModeDetector
{
    private static final String TRIAL_MODE_PROPERTY = "gatewayAnalyzer.trialMode";
    private static final String TRIAL_MODE_ENV = "GATEWAY_ANALYZER_TRIAL_MODE";
    /**
     * Shared across threads. Null means unknown, so isTrialMode falls through to the license
     * lookup.
     */
    private static volatile Boolean cachedTrialMode;

    private TrialModeDetector()
    {
    }

    /**
     * A non-blank property or variable decides outright even when it is not truthy. A value of
     * "false" or "maybe" returns false without consulting the cache or the license.
     */
    public static boolean isTrialMode(GatewayContext context)
    {
        String prop = trimToNull(System.getProperty(TRIAL_MODE_PROPERTY));
        if (prop != null)
        {
            return isTruthy(prop);
        }

        String env = trimToNull(System.getenv(TRIAL_MODE_ENV));
        if (env != null)
        {
            return isTruthy(env);
        }

        Boolean cached = cachedTrialMode;
        if (cached != null)
        {
            return cached.booleanValue();
        }

        if (context == null)
        {
            return false;
        }

        try
        {
            // License APIs are looked up reflectively.
            Object licenseManager = context.getClass().getMethod("getLicenseManager").invoke(context);
            if (licenseManager == null)
            {
                return false;
            }
            Object platformDetails = null;
            try
            {
                platformDetails = licenseManager.getClass().getMethod("getPlatformLicenseDetails").invoke(licenseManager);
            }
            catch (Exception ignored)
            {
                // Without that method, the manager's own string form is searched for "trial"
                // instead.
                platformDetails = licenseManager;
            }

            String text = String.valueOf(platformDetails).toLowerCase(Locale.ROOT);
            return text.contains("trial");
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    public static void setCachedTrialMode(Boolean value)
    {
        cachedTrialMode = value;
    }

    /**
     * Only ever sets true or clears the cache. A state whose text lacks "trial" leaves any earlier
     * value in place.
     */
    public static void cacheLicenseState(Object licenseState)
    {
        if (licenseState == null)
        {
            cachedTrialMode = null;
            return;
        }

        String text = String.valueOf(licenseState).toLowerCase(Locale.ROOT);
        if (text.contains("trial"))
        {
            cachedTrialMode = Boolean.TRUE;
        }
    }

    private static boolean isTruthy(String value)
    {
        // Matching ignores case, so "YES" and "On" both count as true.
        String v = value.toLowerCase(Locale.ROOT);
        return "true".equals(v) || "1".equals(v) || "yes".equals(v) || "on".equals(v);
    }

    private static String trimToNull(String value)
    {
        if (value == null)
        {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
