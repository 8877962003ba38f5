/*
 * Reports, for each user source, its users with name, roles, accessible projects, contact info and
 * a designer-access flag. A last login time is added when a module with a fixed id is installed.
 * collect loops over the user profile resources, skipping one fixed source name, and
 * buildSourceReport gathers gateway-wide data per source before building one row per user. These
 * are designer roles, project role requirements and audit login times. Lookup failures are logged
 * at debug level and become empty results, so a report is still produced.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.common.audit.AuditRecord;
import com.inductiveautomation.ignition.common.modules.ModuleInfo;
import com.inductiveautomation.ignition.common.project.GlobalProps;
import com.inductiveautomation.ignition.common.user.ContactInfo;
import com.inductiveautomation.ignition.common.user.User;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.model.GatewaySystemProperties;
import com.inductiveautomation.ignition.gateway.user.UserSourceProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds user details for each user source without invoking Gateway user-management endpoints.
 */
public class UserMonitor extends BaseMonitor {

    public UserMonitor(GatewayContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "userMonitor";
    }

    @Override
    public Object collect() {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        // Missing services produce a single "error" entry rather than an exception.
        if (context == null || context.getUserSourceManager() == null
                || context.getUserSourceManager().getUserProfileHandler() == null) {
            root.put("error", "Gateway user source services are unavailable.");
            return root;
        }

        context.getUserSourceManager().getUserProfileHandler().getResources().forEach(resource -> {
            String sourceName = resource.name();
            // That source name is left out; sources are keyed by name, so a repeated name
            // overwrites the earlier report.
            if (!"opcua-module".equals(sourceName)) {
                root.put(sourceName, buildSourceReport(sourceName));
            }
        });
        return root;
    }

    private Map<String, Object> buildSourceReport(String sourceName) {
        UserSourceProfile profile = context.getUserSourceManager().getProfile(sourceName);
        if (profile == null) {
            // A missing profile and a failure to read users both give the same zero-user report as
            // an empty source.
            return Map.of("users", List.of(), "totalNumUsers", 0);
        }

        Collection<User> users;
        try {
            users = profile.getUsers();
        } catch (Exception e) {
            logger.debug("Unable to read users for source {}", sourceName, e);
            return Map.of("users", List.of(), "totalNumUsers", 0);
        }

        // These gateway-wide lookups are repeated for each source report.
        Set<String> designerRoles = Set.copyOf(getDesignerRoles());
        boolean securityAuditorPresent = isSecurityAuditorPresent();
        // Audit records are queried only when the module check succeeds; otherwise the map is
        // empty and rows carry no lastLoginDate key.
        Map<String, Date> lastLoginDates = securityAuditorPresent ? getLastLoginDates(getAuditProfileName()) : Map.of();
        List<Map<String, Object>> projectRoles = getProjectRoles();

        List<Map<String, Object>> userRows = new ArrayList<Map<String, Object>>();
        for (User user : users) {
            String username = user.get(User.Username);
            List<String> userRoles = user.getRoles();
            List<String> projects = new ArrayList<String>();
            // A project with no required roles is listed for every user; otherwise the user needs
            // any one of its roles. Example: project roles [Operator, Admin] with user roles
            // [Admin] includes it, and [Guest] does not.
            for (Map<String, Object> projectRole : projectRoles) {
                List<String> requiredRoles = (List<String>) projectRole.get("roles");
                if (requiredRoles.isEmpty() || userRoles.stream().anyMatch(requiredRoles::contains)) {
                    projects.add((String) projectRole.get("project"));
                }
            }

            // The four keys are seeded with null so they are always present; the user's contacts
            // overwrite or add keys by type, and a repeated type keeps its last value.
            Map<String, Object> contacts = new LinkedHashMap<String, Object>();
            contacts.put("email", null);
            contacts.put("sms", null);
            contacts.put("badgeID", null);
            contacts.put("companyID", null);
            for (ContactInfo contact : user.getContactInfo()) {
                contacts.put(contact.getContactType(), contact.getValue());
            }

            Map<String, Object> userInfo = new LinkedHashMap<String, Object>();
            userInfo.put("firstName", user.get(User.FirstName));
            userInfo.put("lastName", user.get(User.LastName));
            userInfo.put("userRoles", userRoles);
            userInfo.put("userProjects", projects);
            userInfo.put("contactInfo", contacts);
            // An empty designer-role property makes this false for every user.
            userInfo.put("designerAccess", userRoles.stream().anyMatch(designerRoles::contains));

            Map<String, Object> userDetail = new LinkedHashMap<String, Object>();
            userDetail.put("userInfo", userInfo);
            if (securityAuditorPresent) {
                // Null when the audit data has no login record for this username.
                userDetail.put("lastLoginDate", lastLoginDates.get(username));
            }

            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            // Each row is a one-entry map keyed by username, with a null username mapped to "".
            entry.put(username != null ? username : "", userDetail);
            userRows.add(entry);
        }

        return Map.of("users", userRows, "totalNumUsers", userRows.size());
    }

    private boolean isSecurityAuditorPresent() {
        if (context == null || context.getModuleManager() == null) {
            return false;
        }
        try {
            for (GatewayModule module : context.getModuleManager().getModules()) {
                ModuleInfo info = module.getInfo();
                // Ids are compared trimmed and case-insensitively; a module without info counts as
                // an empty id.
                String id = info == null || info.getId() == null ? "" : info.getId().trim();
                if ("com.zentevo.securityauditor".equalsIgnoreCase(id)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.debug("Unable to determine Security Auditor module presence.", e);
        }
        return false;
    }

    /**
     * Precedence: the gateway audit profile property, then "factory_audit" if available, then the
     * first available profile, else null, which makes getLastLoginDates return an empty map.
     */
    private String getAuditProfileName() {
        if (context == null || context.getSystemPropertiesManager() == null || context.getAuditManager() == null) {
            return null;
        }
        String profileName = context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.GatewayAuditProfile);
        if (profileName != null && !profileName.isBlank()) {
            return profileName;
        }
        List<String> profiles = context.getAuditManager().getAvailableAuditProfiles();
        return profiles.contains("factory_audit") ? "factory_audit" : profiles.stream().findFirst().orElse(null);
    }

    private Map<String, Date> getLastLoginDates(String profileName) {
        Map<String, Date> result = new LinkedHashMap<String, Date>();
        if (profileName == null || context == null || context.getAuditManager() == null) {
            return result;
        }
        try {
            AuditProfile profile = context.getAuditManager().getProfile(profileName);
            if (profile == null) {
                return result;
            }
            // Only "login" is passed as a query argument; merge keeps the latest timestamp per
            // actor, so records at 09:00 and 10:30 for one actor leave 10:30.
            for (AuditRecord record : profile.query(null, null, "login", null, null, null, null, null)) {
                result.merge(record.getActor(), record.getTimestamp(), (oldValue, newValue) -> oldValue.after(newValue) ? oldValue : newValue);
            }
        } catch (Exception e) {
            logger.debug("Unable to query audit profile {}", profileName, e);
        }
        return result;
    }

    private List<Map<String, Object>> getProjectRoles() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (context == null || context.getProjectManager() == null) {
            return result;
        }
        // A project whose properties fail to load is logged and skipped, so no user lists it.
        for (String projectName : context.getProjectManager().getNames()) {
            try {
                GlobalProps props = context.getProjectManager().getProjectProps(projectName);
                List<String> roles = new ArrayList<String>();
                roles.addAll(props.getRequiredViewRoles());
                roles.addAll(props.getRequiredSaveRoles());
                roles.addAll(props.getRequiredDeleteRoles());

                Map<String, Object> entry = new LinkedHashMap<String, Object>();
                entry.put("project", projectName);
                // Roles found in several of the view, save and delete lists appear once.
                entry.put("roles", roles.stream().distinct().toList());
                result.add(entry);
            } catch (Exception e) {
                logger.debug("Unable to read project roles for {}", projectName, e);
            }
        }
        return result;
    }

    private List<String> getDesignerRoles() {
        if (context == null || context.getSystemPropertiesManager() == null) {
            return List.of();
        }
        String roles = context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.DesignerRoleName);
        if (roles == null || roles.isBlank()) {
            return List.of();
        }
        // The regex trims spaces around commas: "Designer , Admin" becomes [Designer, Admin].
        return List.of(roles.split("\\s*,\\s*"));
    }
}
