// Stand-in for the host platform's gateway API: the gateway services the module reads.
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.gateway.audit.AuditManager;
import com.inductiveautomation.ignition.gateway.clientcomm.GatewaySessionManager;
import com.inductiveautomation.ignition.gateway.datasource.DatasourceManager;
import com.inductiveautomation.ignition.gateway.gan.GatewayNetworkManager;
import com.inductiveautomation.ignition.gateway.license.LicenseManager;
import com.inductiveautomation.ignition.gateway.opc.OpcConnectionManager;
import com.inductiveautomation.ignition.gateway.project.ProjectManager;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.inductiveautomation.ignition.gateway.tags.model.GatewayTagManager;
import com.inductiveautomation.ignition.gateway.user.UserSourceManager;
import com.inductiveautomation.ignition.gateway.web.WebResourceManager;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Only the services this module reads are declared here, while the platform's GatewayContext
 * interface offers many more gateway services than this stub lists.
 */
public interface GatewayContext {
    UserSourceManager getUserSourceManager();

    SystemPropertiesManager getSystemPropertiesManager();

    AuditManager getAuditManager();

    WebResourceManager getWebResourceManager();

    ProjectManager getProjectManager();

    SystemManager getSystemManager();

    GatewayNetworkManager getGatewayNetworkManager();

    ModuleManager getModuleManager();

    RedundancyManager getRedundancyManager();

    GatewaySessionManager getGatewaySessionManager();

    GatewayTagManager getTagManager();

    OpcConnectionManager getOpcManager();

    LicenseManager getLicenseManager();

    DatasourceManager getDatasourceManager();

    UUID getInstanceToken();

    ScheduledExecutorService getScheduledExecutorService();
}
