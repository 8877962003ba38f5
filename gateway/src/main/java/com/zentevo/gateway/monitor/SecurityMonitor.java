/*
 * Builds a security snapshot of an Ignition gateway as nested maps and lists, for `BaseMonitor` to
 * publish under the name `securityMonitor`. `collect` runs a series of independent checks over
 * user sources, system properties, audit profiles, web and gateway-network managers and project
 * script diagnostics, storing each result under a fixed key. It then calls `buildFindings`, which
 * reads those same keys back out of the assembled map to raise severity-tagged findings. Several
 * checks reach platform methods by name through `invokeGetter` or `java.lang.reflect`, so the
 * values they report may be null or empty.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.common.audit.AuditRecord;
import com.inductiveautomation.ignition.common.user.User;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewaySystemProperties;
import com.inductiveautomation.ignition.gateway.project.ProjectManager;
import com.inductiveautomation.ignition.gateway.user.UserSourceProfile;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecurityMonitor extends BaseMonitor {

    public SecurityMonitor(GatewayContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "securityMonitor";
    }

    @Override
    public Object collect() {
        // A null context short-circuits to an error map that still carries an empty `findings`
        // list, so readers of that key get a list in both cases.
        if (context == null) {
            return Map.of("error", "Gateway context is unavailable.", "findings", List.of());
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("localUsersRolesSummary", summarizeLocalUsers());
        data.put("adminRoleAssignmentReview", findPrivilegedUsers());
        data.put("inactiveUsers", findInactiveUsers());
        data.put("defaultWeakConfigurationPatterns", checkDefaultConfiguration());
        data.put("excessiveDesignerAccess", checkDesignerAccess());
        data.put("gatewayExposureHints", collectExposureHints());
        data.put("insecureHttpUsage", checkHttpUsage());
        data.put("certificateStatus", checkCertificateStatus());
        data.put("auditProfileStatus", checkAuditProfile());
        data.put("dangerousScriptOperations", findDangerousScriptOperations());
        data.put("gatewayNetworkTrustReview", reviewGatewayNetworkTrust());
        data.put("redundantPrivilegedAccounts", findRedundantPrivilegedAccounts());
        data.put("identityProviderMetadata", describeIdentityProviders());
        data.put("findings", buildFindings(data));
        return data;
    }

    /**
     * Counts users per source and how often each role appears across all of them. The total is
     * summed from the per-source rows afterwards, so it always equals the sum of the reported
     * source counts.
     */
    private Map<String, Object> summarizeLocalUsers() {
        int totalUsers = 0;
        Map<String, Integer> roleCounts = new HashMap<>();
        List<Map<String, Object>> sourceCounts = new ArrayList<>();

        context.getUserSourceManager().getUserProfileHandler().getResources().forEach(sourceResource -> {
            String sourceName = sourceResource.name();
            // Only this summary skips the source named `opcua-module`; the other user checks below
            // still iterate it.
            if ("opcua-module".equals(sourceName)) {
                return;
            }
            UserSourceProfile profile = context.getUserSourceManager().getProfile(sourceName);
            if (profile == null) {
                return;
            }
            int sourceUserCount = 0;
            try {
                // If `getUsers` or `getRoles` throws partway, the users counted so far are still
                // recorded for the source. A role listed twice on one user is counted twice.
                for (User user : profile.getUsers()) {
                    sourceUserCount += 1;
                    for (String role : user.getRoles()) {
                        roleCounts.merge(role, 1, Integer::sum);
                    }
                }
            } catch (Exception ex) {
                logger.debug("Unable to collect users from source {}", sourceName, ex);
            }
            sourceCounts.add(Map.of("source", sourceName, "userCount", sourceUserCount));
        });

        for (Map<String, Object> source : sourceCounts) {
            totalUsers += toInt(source.get("userCount"));
        }

        return Map.of(
            "totalUsers", totalUsers,
            "roleCounts", rankCounts(roleCounts, "role", "count"),
            "sources", sourceCounts
        );
    }

    /**
     * Flags users who hold any role whose lower-cased name contains `admin`, `administrator` or
     * `superuser` as a substring. For example, `PlantAdmin` becomes `plantadmin` and matches, and
     * so does `Administrators`.
     */
    private Map<String, Object> findPrivilegedUsers() {
        Set<String> adminRoleNames = Set.of("admin", "administrator", "superuser");
        List<Map<String, Object>> privilegedUsers = new ArrayList<>();
        int privilegedCount = 0;

        for (DecodedResource sourceResource : context.getUserSourceManager().getUserProfileHandler().getResources()) {
            String sourceName = sourceResource.name();
            UserSourceProfile profile = context.getUserSourceManager().getProfile(sourceName);
            if (profile == null) {
                continue;
            }
            try {
                for (User user : profile.getUsers()) {
                    List<String> roles = user.getRoles();
                    if (roles.stream().anyMatch(role -> {
                        String normalized = role.toLowerCase();
                        return adminRoleNames.stream().anyMatch(normalized::contains);
                    })) {
                        privilegedCount += 1;
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("source", sourceName);
                        row.put("username", user.get(User.Username));
                        row.put("roles", roles);
                        privilegedUsers.add(row);
                    }
                }
            } catch (Exception ex) {
                logger.debug("Unable to inspect admin roles in {}", sourceName, ex);
            }
        }

        // The count and the list always agree in size, because both are only updated inside the
        // same matching branch.
        return Map.of("privilegedUserCount", privilegedCount, "privilegedUsers", privilegedUsers);
    }

    /**
     * Lists users whose newest audited login is older than 180 days, or who have no login record
     * at all. Users are looked up by username against the audit record actor, so a user that never
     * appears in the audit profile is always reported, with a null `lastLogin`.
     */
    private List<Map<String, Object>> findInactiveUsers() {
        Map<String, Instant> lastLoginByUser = loadLastLoginTimes();
        Instant inactivityThreshold = Instant.now().minus(180, ChronoUnit.DAYS);
        List<Map<String, Object>> inactiveUsers = new ArrayList<>();

        context.getUserSourceManager().getUserProfileHandler().getResources().forEach(sourceResource -> {
            String sourceName = sourceResource.name();
            UserSourceProfile profile = context.getUserSourceManager().getProfile(sourceName);
            if (profile == null) {
                return;
            }
            try {
                for (User user : profile.getUsers()) {
                    String username = user.get(User.Username);
                    Instant lastLogin = lastLoginByUser.get(username);
                    if (lastLogin == null || lastLogin.isBefore(inactivityThreshold)) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("source", sourceName);
                        row.put("username", username);
                        row.put("lastLogin", lastLogin != null ? lastLogin.toString() : null);
                        inactiveUsers.add(row);
                    }
                }
            } catch (Exception ex) {
                logger.debug("Unable to evaluate inactive users in {}", sourceName, ex);
            }
        });

        return inactiveUsers;
    }

    /**
     * Tests the audit profile property for null or blank, and the designer role property for an
     * exact, case-insensitive match of `Authenticated`, `Any` or `Public`. A value such as
     * `Authenticated,Admin` does not match. Raw values are kept for context, which is why a
     * `LinkedHashMap` is used: it accepts the null values that `Map.of` would reject.
     */
    private Map<String, Object> checkDefaultConfiguration() {
        String auditProfile = context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.GatewayAuditProfile);
        String designerRole = context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.DesignerRoleName);
        boolean missingAuditProfile = auditProfile == null || auditProfile.isBlank();
        boolean broadDesignerRole = designerRole != null && (
            designerRole.equalsIgnoreCase("Authenticated")
                || designerRole.equalsIgnoreCase("Any")
                || designerRole.equalsIgnoreCase("Public")
        );

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("noAuditProfileConfigured", missingAuditProfile);
        result.put("broadDesignerRolePattern", broadDesignerRole);
        result.put("auditProfile", auditProfile);
        result.put("designerRole", designerRole);
        return result;
    }

    /**
     * Counts users holding at least one role listed in the designer role property. The property is
     * split on commas with any surrounding whitespace, so `Designer , Admin` yields `Designer` and
     * `Admin`. Matching against user roles is exact and case-sensitive.
     */
    private Map<String, Object> checkDesignerAccess() {
        String designerRole = context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.DesignerRoleName);
        Set<String> allowedRoles = new HashSet<>();

        // A null or blank property leaves the set empty, so no user matches and the count is zero.
        if (designerRole != null && !designerRole.isBlank()) {
            for (String roleToken : designerRole.split("\\s*,\\s*")) {
                if (!roleToken.isBlank()) {
                    allowedRoles.add(roleToken);
                }
            }
        }

        int designerEligibleUsers = 0;
        for (DecodedResource sourceResource : context.getUserSourceManager().getUserProfileHandler().getResources()) {
            UserSourceProfile profile = context.getUserSourceManager().getProfile(sourceResource.name());
            if (profile == null) {
                continue;
            }
            try {
                for (User user : profile.getUsers()) {
                    if (user.getRoles().stream().anyMatch(allowedRoles::contains)) {
                        designerEligibleUsers += 1;
                    }
                }
            } catch (Exception ex) {
                logger.debug("Unable to inspect designer access in {}", sourceResource.name(), ex);
            }
        }

        return Map.of("designerEligibleUsers", designerEligibleUsers, "designerRoles", List.copyOf(allowedRoles));
    }

    private Map<String, Object> collectExposureHints() {
        // Each getter is resolved by name through `invokeGetter`, and a getter that yields nothing
        // is reported as null rather than failing the whole check.
        Object httpPort = invokeGetter(context.getWebResourceManager(), "getHttpPort").orElse(null);
        Object httpsPort = invokeGetter(context.getWebResourceManager(), "getHttpsPort").orElse(null);
        Object publicAddress = invokeGetter(context.getGatewayNetworkManager(), "getPublicAddress").orElse(null);

        Map<String, Object> exposure = new LinkedHashMap<>();
        exposure.put("httpPort", httpPort);
        exposure.put("httpsPort", httpsPort);
        exposure.put("publicAddress", publicAddress != null ? String.valueOf(publicAddress) : null);
        return exposure;
    }

    /**
     * Defaults to 0 rather than null so that `toInt` and the `> 0` tests work. A port returned as
     * the text `8088` parses to 8088, while an unparsable value becomes 0 and reads as disabled.
     */
    private Map<String, Object> checkHttpUsage() {
        int httpPort = toInt(invokeGetter(context.getWebResourceManager(), "getHttpPort").orElse(0));
        int httpsPort = toInt(invokeGetter(context.getWebResourceManager(), "getHttpsPort").orElse(0));
        return Map.of(
            "httpEnabled", httpPort > 0,
            "httpPort", httpPort,
            "httpsPort", httpsPort,
            "httpsEnabled", httpsPort > 0
        );
    }

    /**
     * Every value is turned into a string when present and left null otherwise, so the result
     * never depends on the types the web resource manager returns.
     */
    private Map<String, Object> checkCertificateStatus() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("certificateState", invokeGetter(context.getWebResourceManager(), "getCertificateState")
                .map(String::valueOf)
                .orElse(null));
        status.put("sslProvider", invokeGetter(context.getWebResourceManager(), "getSslProvider")
                .map(String::valueOf)
                .orElse(null));
        status.put("expiration", invokeGetter(context.getWebResourceManager(), "getCertificateExpiration")
                .map(String::valueOf)
                .orElse(null));
        return status;
    }

    /**
     * `auditConfigured` uses the same null-or-blank rule as `noAuditProfileConfigured` in
     * `checkDefaultConfiguration`, so the two flags stay consistent.
     */
    private Map<String, Object> checkAuditProfile() {
        List<String> auditProfiles = context.getAuditManager().getAvailableAuditProfiles();
        String configuredProfile = context.getSystemPropertiesManager()
                .getPropertyValue(GatewaySystemProperties.GatewayAuditProfile);
        Map<String, Object> audit = new LinkedHashMap<>();
        audit.put("configuredAuditProfile", configuredProfile);
        audit.put("availableProfiles", auditProfiles);
        audit.put("auditConfigured", configuredProfile != null && !configuredProfile.isBlank());
        return audit;
    }

    /**
     * Uses reflection to ask the project manager for script diagnostics of every diagnostic type
     * in every project, then keeps the diagnostics whose details match `isDangerousScript`. If the
     * enum class or either method cannot be found, the outer catch logs at debug level and returns
     * the empty list.
     */
    private List<Map<String, Object>> findDangerousScriptOperations() {
        List<Map<String, Object>> findings = new ArrayList<>();
        try {
            ProjectManager projectManager = context.getProjectManager();
            Class<?> diagnosticTypeClass = Class.forName("com.inductiveautomation.ignition.common.script.ProjectScriptDiagnostic$DiagnosticType");
            Method getDiagnostics = projectManager.getClass().getMethod("getProjectScriptDiagnostics", String.class, diagnosticTypeClass);
            @SuppressWarnings("unchecked")
            List<String> projectNames = (List<String>) projectManager.getClass().getMethod("getNames").invoke(projectManager);

            for (String projectName : projectNames) {
                // `getEnumConstants` supplies each constant of the diagnostic-type enum, so every
                // type is queried once per project.
                for (Object diagnosticType : diagnosticTypeClass.getEnumConstants()) {
                    // A failure for one project and type pair is swallowed so that the remaining
                    // pairs are still inspected.
                    try {
                        @SuppressWarnings("unchecked")
                        List<Object> diagnostics = (List<Object>) getDiagnostics.invoke(projectManager, projectName, diagnosticType);
                        for (Object diagnostic : diagnostics) {
                            String diagnosticName = invokeGetter(diagnostic, "getName").map(String::valueOf).orElse("unknown");
                            String details = invokeGetter(diagnostic, "getDetails").map(String::valueOf).orElse("");
                            if (isDangerousScript(details)) {
                                findings.add(Map.of(
                                    "project", projectName,
                                    "name", diagnosticName,
                                    "type", String.valueOf(diagnosticType),
                                    "hint", "Potential dangerous operation pattern found in script details."
                                ));
                            }
                        }
                    } catch (Exception ignored) {
                        // Try the next diagnostic type.
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Unable to inspect dangerous script operations.", ex);
        }
        return findings;
    }

    /**
     * Sorts gateway network connections by whether their state text contains `Connected`, which is
     * case-sensitive. A state of `Disconnected` does not match, because its `connected` is
     * lower-case, so it goes to the disconnected list. Missing ids and states become `unknown` and
     * `Unknown`.
     */
    private Map<String, Object> reviewGatewayNetworkTrust() {
        List<String> disconnectedGateways = new ArrayList<>();
        List<String> connectedGateways = new ArrayList<>();
        try {
            for (Object connection : context.getGatewayNetworkManager().getAvailableConnections()) {
                String remoteId = invokeGetter(connection, "getRemoteId").map(String::valueOf).orElse("unknown");
                String state = invokeGetter(connection, "getState").map(String::valueOf).orElse("Unknown");
                if (state.contains("Connected")) {
                    connectedGateways.add(remoteId);
                } else {
                    disconnectedGateways.add(remoteId);
                }
            }
        } catch (Exception ex) {
            logger.debug("Unable to inspect gateway network trust state.", ex);
        }
        return Map.of(
            "connectedGateways", connectedGateways,
            "disconnectedGateways", disconnectedGateways,
            "totalConfigured", connectedGateways.size() + disconnectedGateways.size()
        );
    }

    /**
     * Calls `findPrivilegedUsers` again and returns every privileged user after the first three,
     * in the order sources and users were iterated. With five privileged users, the last two are
     * returned. With three or fewer, the result is empty.
     */
    private List<Map<String, Object>> findRedundantPrivilegedAccounts() {
        List<Map<String, Object>> redundantAccounts = new ArrayList<>();
        List<Map<String, Object>> privilegedUsers = toMapList(findPrivilegedUsers().get("privilegedUsers"));
        if (privilegedUsers.size() <= 3) {
            return List.of();
        }
        privilegedUsers.stream().skip(3).forEach(redundantAccounts::add);
        return redundantAccounts;
    }

    /**
     * Reports whether the context exposes an identity provider manager by name. When it does,
     * counts the providers by iterating them.
     */
    private Map<String, Object> describeIdentityProviders() {
        Object providerManager = invokeGetter(context, "getIdentityProviderManager").orElse(null);
        if (providerManager == null) {
            return Map.of("available", false);
        }
        Object providers = invokeGetter(providerManager, "getIdentityProviders").orElse(null);
        int providerCount = 0;
        // A provider collection that is null or not `Iterable` still reports `available` as true,
        // with a count of 0.
        if (providers instanceof Iterable<?> iterable) {
            for (Object ignored : iterable) {
                providerCount += 1;
            }
        }
        return Map.of("available", true, "providerCount", providerCount);
    }

    /**
     * Derives findings only from the entries already in `data`, looked up by their key strings. If
     * a key is renamed in `collect` without being renamed here, `getNestedMap` returns an empty
     * map and `toInt(null)` returns 0, so that finding is silently never raised.
     */
    private List<Map<String, Object>> buildFindings(Map<String, Object> data) {
        List<Map<String, Object>> findings = new ArrayList<>();
        Map<String, Object> defaults = getNestedMap(data, "defaultWeakConfigurationPatterns");
        if (Boolean.TRUE.equals(defaults.get("noAuditProfileConfigured"))) {
            findings.add(createFinding("critical", "SEC_AUDIT_PROFILE_MISSING", "Audit profile is not configured."));
        }
        Map<String, Object> http = getNestedMap(data, "insecureHttpUsage");
        if (Boolean.TRUE.equals(http.get("httpEnabled"))) {
            findings.add(createFinding("warning", "SEC_HTTP_ENABLED", "HTTP is enabled; prefer HTTPS-only where possible."));
        }
        int designerEligibleUsers = toInt(getNestedMap(data, "excessiveDesignerAccess").get("designerEligibleUsers"));
        // Strict comparisons are used: 11 designer-eligible users raise the warning and 10 do not.
        // Likewise 6 privileged users raise the next one and 5 do not.
        if (designerEligibleUsers > 10) {
            findings.add(createFinding("warning", "SEC_DESIGNER_ACCESS_EXCESSIVE", "Many users have designer access."));
        }
        int privilegedCount = toInt(getNestedMap(data, "adminRoleAssignmentReview").get("privilegedUserCount"));
        if (privilegedCount > 5) {
            findings.add(createFinding("warning", "SEC_PRIVILEGED_ACCOUNT_COUNT_HIGH", "Privileged account count is high."));
        }
        List<Map<String, Object>> inactiveUsers = toMapList(data.get("inactiveUsers"));
        if (!inactiveUsers.isEmpty()) {
            findings.add(createFinding("info", "SEC_INACTIVE_USERS_PRESENT", "Inactive users were detected."));
        }
        List<Map<String, Object>> scriptFindings = toMapList(data.get("dangerousScriptOperations"));
        if (!scriptFindings.isEmpty()) {
            findings.add(createFinding("warning", "SEC_DANGEROUS_SCRIPT_PATTERNS", "Potentially dangerous script patterns were detected."));
        }
        return findings;
    }

    private Map<String, Object> createFinding(String severity, String findingId, String summary) {
        return Map.of("severity", severity, "code", findingId, "summary", summary);
    }

    /**
     * Maps each audit actor to their newest `login` record time, taken from the configured audit
     * profile. If that property is null or blank, the first available profile is used instead.
     * When no profile exists at all, the map is empty, which makes every user inactive in
     * `findInactiveUsers`.
     */
    private Map<String, Instant> loadLastLoginTimes() {
        Map<String, Instant> lastLoginByUser = new HashMap<>();
        String auditProfile = context.getSystemPropertiesManager()
                .getPropertyValue(GatewaySystemProperties.GatewayAuditProfile);
        if (auditProfile == null || auditProfile.isBlank()) {
            List<String> availableProfiles = context.getAuditManager().getAvailableAuditProfiles();
            auditProfile = availableProfiles.isEmpty() ? null : availableProfiles.get(0);
        }
        if (auditProfile == null) {
            return lastLoginByUser;
        }

        try {
            List<AuditRecord> records = context.getAuditManager().getProfile(auditProfile)
                    .query(null, null, "login", null, null, null, null, null);
            for (AuditRecord record : records) {
                if (record.getActor() == null) {
                    continue;
                }
                Instant recordTime = record.getTimestamp().toInstant();
                // The merge keeps the later timestamp. Records at 10:00 and then 09:00 for the
                // same actor leave 10:00 stored, whatever order the records arrive in.
                lastLoginByUser.merge(record.getActor(), recordTime, (existing, candidate) -> existing.isAfter(candidate) ? existing : candidate);
            }
        } catch (Exception ex) {
            logger.debug("Unable to read audit login records from {}", auditProfile, ex);
        }
        return lastLoginByUser;
    }

    /**
     * Plain lower-cased substring tests against the diagnostic details text. A match reports only
     * that one of the listed substrings appears in the text, and a null or blank text never
     * matches.
     */
    private boolean isDangerousScript(String details) {
        if (details == null || details.isBlank()) {
            return false;
        }
        String normalized = details.toLowerCase();
        return normalized.contains("os.system(")
            || normalized.contains("subprocess")
            || normalized.contains("eval(")
            || normalized.contains("exec(")
            || normalized.contains("java.lang.runtime");
    }

    /**
     * Returns a fresh copy with keys turned into strings, or an empty map when the key is absent
     * or not a map. Callers can therefore read from the result without null or type checks.
     */
    private Map<String, Object> getNestedMap(Map<String, Object> parent, String key) {
        Object value = parent.get(key);
        if (value instanceof Map<?, ?> mapValue) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : mapValue.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return copy;
        }
        return Map.of();
    }

    /**
     * Copies each map element of an iterable with stringified keys and drops elements that are not
     * maps. A non-iterable input, including null, yields an empty list.
     */
    private List<Map<String, Object>> toMapList(Object value) {
        if (!(value instanceof Iterable<?> iterable)) {
            return List.of();
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : iterable) {
            if (item instanceof Map<?, ?> mapValue) {
                Map<String, Object> copy = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : mapValue.entrySet()) {
                    copy.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                rows.add(copy);
            }
        }
        return rows;
    }

    /**
     * A `Number` is truncated by `intValue`, so 3.9 becomes 3. Null and unparsable text both
     * become 0, and text such as `42` parses to 42.
     */
    private int toInt(Object value) {
        if (value instanceof Number numberValue) {
            return numberValue.intValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Emits one two-entry row per key, sorted by count from highest to lowest. Ties keep whatever
     * order the `HashMap` stream yields, so their order in the output can vary.
     */
    private List<Map<String, Object>> rankCounts(Map<String, Integer> values, String labelName, String valueName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        values.entrySet().stream()
            .sorted((left, right) -> Integer.compare(right.getValue(), left.getValue()))
            .forEach(entry -> rows.add(Map.of(labelName, entry.getKey(), valueName, entry.getValue())));
        return rows;
    }
}
