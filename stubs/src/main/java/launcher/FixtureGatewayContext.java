// Stand-in for the host platform: a gateway context whose services hold the state of a fixture file.
package launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inductiveautomation.ignition.gateway.alarming.AlarmManager;
import com.inductiveautomation.ignition.gateway.audit.AuditManager;
import com.inductiveautomation.ignition.gateway.backup.BackupManager;
import com.inductiveautomation.ignition.gateway.clientcomm.GatewaySessionManager;
import com.inductiveautomation.ignition.gateway.datasource.DatasourceManager;
import com.inductiveautomation.ignition.gateway.gan.GatewayNetworkManager;
import com.inductiveautomation.ignition.gateway.license.LicenseManager;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.ModuleManager;
import com.inductiveautomation.ignition.gateway.model.SystemManager;
import com.inductiveautomation.ignition.gateway.model.SystemPropertiesManager;
import com.inductiveautomation.ignition.gateway.opc.OpcConnectionManager;
import com.inductiveautomation.ignition.gateway.opc.DeviceManager;
import com.inductiveautomation.ignition.gateway.project.ProjectManager;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.inductiveautomation.ignition.gateway.auth.IdentityProviderManager;
import com.inductiveautomation.ignition.gateway.storeforward.StoreAndForwardManager;
import com.inductiveautomation.ignition.gateway.tags.model.GatewayTagManager;
import com.inductiveautomation.ignition.gateway.user.UserSourceManager;
import com.inductiveautomation.ignition.gateway.web.WebResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Each service is built from the fixture's root object and reads its own section of it.
 */
public class FixtureGatewayContext implements GatewayContext {
    private final JsonObject fixture;
    private final UUID instanceToken = UUID.randomUUID();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final UserSourceManager userSourceManager;
    private final SystemPropertiesManager systemPropertiesManager;
    private final AuditManager auditManager;
    private final WebResourceManager webResourceManager;
    private final ProjectManager projectManager;
    private final SystemManager systemManager;
    private final GatewayNetworkManager gatewayNetworkManager;
    private final ModuleManager moduleManager;
    private final RedundancyManager redundancyManager;
    private final GatewaySessionManager gatewaySessionManager;
    private final GatewayTagManager tagManager;
    private final OpcConnectionManager opcManager;
    private final LicenseManager licenseManager = new LicenseManager();
    private final DatasourceManager datasourceManager;
    private final AlarmManager alarmManager;
    private final StoreAndForwardManager storeAndForwardManager;
    private final DeviceManager deviceManager;
    private final BackupManager backupManager;
    private final IdentityProviderManager identityProviderManager;

    public FixtureGatewayContext(JsonObject fixture) {
        this.fixture = fixture;
        userSourceManager = new UserSourceManager(fixture);
        systemPropertiesManager = new SystemPropertiesManager(fixture);
        auditManager = new AuditManager(fixture);
        webResourceManager = new WebResourceManager(fixture);
        projectManager = new ProjectManager(fixture);
        systemManager = new SystemManager(fixture);
        gatewayNetworkManager = new GatewayNetworkManager(fixture);
        moduleManager = new ModuleManager(fixture);
        redundancyManager = new RedundancyManager(fixture);
        gatewaySessionManager = new GatewaySessionManager(fixture);
        tagManager = new GatewayTagManager(fixture);
        opcManager = new OpcConnectionManager(fixture);
        datasourceManager = new DatasourceManager(fixture);
        alarmManager = new AlarmManager(fixture);
        storeAndForwardManager = new StoreAndForwardManager(fixture);
        deviceManager = new DeviceManager(fixture);
        backupManager = new BackupManager(fixture);
        identityProviderManager = new IdentityProviderManager(fixture);
    }

    public static FixtureGatewayContext load(Path path) throws IOException {
        String text = Files.readString(path, StandardCharsets.UTF_8);
        return new FixtureGatewayContext(JsonParser.parseString(text).getAsJsonObject());
    }

    /** The sample fixture shipped on the classpath. */
    public static FixtureGatewayContext loadSample() throws IOException {
        try (InputStream in = FixtureGatewayContext.class.getResourceAsStream("/sample-fixture.json")) {
            return new FixtureGatewayContext(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject());
        }
    }

    public JsonObject getFixture() {
        return fixture;
    }

    @Override
    public UserSourceManager getUserSourceManager() {
        return userSourceManager;
    }

    @Override
    public SystemPropertiesManager getSystemPropertiesManager() {
        return systemPropertiesManager;
    }

    @Override
    public AuditManager getAuditManager() {
        return auditManager;
    }

    @Override
    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    @Override
    public ProjectManager getProjectManager() {
        return projectManager;
    }

    @Override
    public SystemManager getSystemManager() {
        return systemManager;
    }

    @Override
    public GatewayNetworkManager getGatewayNetworkManager() {
        return gatewayNetworkManager;
    }

    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    @Override
    public RedundancyManager getRedundancyManager() {
        return redundancyManager;
    }

    @Override
    public GatewaySessionManager getGatewaySessionManager() {
        return gatewaySessionManager;
    }

    @Override
    public GatewayTagManager getTagManager() {
        return tagManager;
    }

    @Override
    public OpcConnectionManager getOpcManager() {
        return opcManager;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    @Override
    public DatasourceManager getDatasourceManager() {
        return datasourceManager;
    }

    @Override
    public UUID getInstanceToken() {
        return instanceToken;
    }

    @Override
    public ScheduledExecutorService getScheduledExecutorService() {
        return executor;
    }

    // Read by the monitors by method name only.
    public String getSystemName() {
        return systemManager.getSystemName();
    }

    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    public StoreAndForwardManager getStoreAndForwardManager() {
        return storeAndForwardManager;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public BackupManager getBackupManager() {
        return backupManager;
    }

    public IdentityProviderManager getIdentityProviderManager() {
        return identityProviderManager;
    }
}
