/*
 * Acts as the Ignition gateway module hook. setup builds the settings handlers, the collector, the
 * analysis package service and the tag sync service. startup registers ten Perspective chart
 * components, each with a license-reporting model delegate, and starts tag sync; shutdown removes
 * them and stops both services. The script module and HTTP routes get suppliers, so they read
 * whatever the fields hold at call time. License state flows from the platform through
 * updateLicenseState into the shared static ActivationState that every delegate listens to. A
 * separate check validates an on-disk certificate against a bundled CA and a DNS lookup.
 */
package com.zentevo.gateway;

import com.inductiveautomation.ignition.common.licensing.LicenseMode;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.datasource.Datasource;
import com.inductiveautomation.ignition.gateway.model.AbstractGatewayModuleHook;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.perspective.common.api.ComponentRegistry;
import com.inductiveautomation.perspective.gateway.api.ComponentModelDelegateRegistry;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;
import com.zentevo.common.GatewayAnalyzerConstants;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsHandler;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;
import com.zentevo.gateway.config.AutoExportSettingsHandler;
import com.zentevo.gateway.config.TagSyncSettingsHandler;
import com.zentevo.gateway.license.ActivationState;
import com.zentevo.gateway.license.LicenseStateDelegate;
import com.zentevo.gateway.routes.AnalysisRoutes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayHook extends AbstractGatewayModuleHook {

    /**
     * The logger uses a fixed name rather than the class, so all output from this hook appears
     * under that one logger name.
     */
    private final Logger log = LoggerFactory.getLogger("UltraCharts");

    private GatewayContext gatewayContext;
    private ComponentRegistry componentRegistry;

    /**
     * Assigned in setup, so getInstance returns null until setup has run.
     */
    private static GatewayHook instance;
    /**
     * setup replaces this object with a fresh one, so listeners added to an earlier instance stop
     * receiving updates after that point.
     */
    public static ActivationState activationState = new ActivationState();
    /**
     * Volatile so a value written from a license callback thread is visible to readers on other
     * threads.
     */
    private volatile boolean licensed = false;
    private ComponentModelDelegateRegistry delegateRegistry;

    /**
     * All of these are created in setup and stay null before it runs.
     */
    private AnalysisExportSettingsHandler analysisExportSettingsHandler;
    private AutoExportSettingsHandler autoExportSettingsHandler;
    private TagSyncSettingsHandler tagSyncSettingsHandler;
    private AnalyzerCollector collector;
    private AnalysisPackageService analysisService;
    private TagSyncService tagSyncService;

    @Override
    public void setup(GatewayContext gatewayContext) {
        log.info("Setting up Ultra Charts Module");
        this.gatewayContext = gatewayContext;
        activationState = new ActivationState();
        instance = this;

        analysisExportSettingsHandler = new AnalysisExportSettingsHandler(gatewayContext);
        autoExportSettingsHandler = new AutoExportSettingsHandler(gatewayContext);
        tagSyncSettingsHandler = new TagSyncSettingsHandler(gatewayContext);
        collector = new AnalyzerCollector(gatewayContext);
        // getResource may return null when no settings are stored; the default config is used
        // then, and the service keeps this snapshot taken at setup.
        AnalysisExportSettingsConfig settings = analysisExportSettingsHandler.getResource();
        analysisService = new AnalysisPackageService(gatewayContext,
                settings != null ? settings : AnalysisExportSettingsTypeMeta.DEFAULT);
        // The suppliers read the fields lazily, so the service sees the current objects whenever
        // it asks rather than values captured here.
        tagSyncService = new TagSyncService(gatewayContext, () -> collector, () -> analysisService,
                () -> tagSyncSettingsHandler);
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // The facade receives the same suppliers, so scripts reach whichever collector and
        // analysis service the fields currently hold.
        manager.addScriptModule(GatewayAnalyzerConstants.SCRIPT_MODULE,
                new GatewayAnalyzerScriptModule(new GatewayApiFacade(() -> collector, () -> analysisService)));
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Every argument is a supplier except tagSyncService::resetSyncTimer, a bound method
        // reference that is resolved now, so tagSyncService must already be set by setup or this
        // line throws NullPointerException.
        new AnalysisRoutes(
                () -> collector,
                () -> analysisService,
                () -> analysisExportSettingsHandler,
                () -> autoExportSettingsHandler,
                () -> tagSyncSettingsHandler,
                () -> gatewayContext,
                this::datasourceNames,
                this::tagProviderNames,
                tagSyncService::resetSyncTimer).registerRoutes(routes);
    }

    /**
     * Builds the list fresh on every call, so routes see datasources added or removed since
     * startup; Stream.toList returns an unmodifiable list.
     */
    private List<String> datasourceNames() {
        return gatewayContext.getDatasourceManager().getDatasources().stream().map(Datasource::getName).toList();
    }

    private List<String> tagProviderNames() {
        return gatewayContext.getTagManager().getTagProviders().stream().map(TagProvider::getName).toList();
    }

    public static GatewayHook getInstance()
    {
        return instance;
    }

    /**
     * Returns true only when the certificate at data/certificates/moduleLicense.cert.pem passes
     * isCertificateValid against the bundled CA resource and the given IP. The path is relative to
     * the process working directory.
     */
    public boolean isFreeModule() {
        boolean licensed = isCertificateValid(new File("data")
                        .toPath()
                        .resolve("certificates")
                        .resolve("moduleLicense.cert.pem").toString(),
                "/security/ca-chain.cert.pem",
                "198.19.50.5");

        return licensed;
    }

    /**
     * Returns true only if every step passes: the CA loads, the device certificate parses, is
     * within its dates, verifies against the CA key, has a non-empty CN, and that CN resolves to
     * an address whose text equals expectedIp. Every failure is logged and returns false; nothing
     * is thrown to the caller.
     */
    public boolean isCertificateValid(String deviceCertPath,
                                      String caCertResourcePath,
                                      String expectedIp) {

        // A missing CA resource gives a null stream rather than an exception; try-with-resources
        // tolerates null, and the failure surfaces later in the catch-all branch.
        try (InputStream caStream = getClass().getResourceAsStream(caCertResourcePath);
             FileInputStream chainStream = new FileInputStream(deviceCertPath)) {

            // generateCertificate reads only the first certificate from a stream, so if the CA
            // resource holds a chain, only its first certificate's key is used.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // 2. Load the Certificate Chain from the classpath Resource
            PublicKey caPublicKey = cf.generateCertificate(caStream).getPublicKey();

            // 3. Load the Subject Certificate directly from disk
            X509Certificate deviceCert = (X509Certificate) cf.generateCertificate(chainStream);

            // 4. Perform Cryptographic Checks (Dates and Signature)
            deviceCert.checkValidity();
            // A signature mismatch throws SignatureException; other verify failures, such as an
            // unsupported key, land in the generic catch.
            deviceCert.verify(caPublicKey);

            // 5. Extract the Common Name (CN) for our specific logic
            String subjectDN = deviceCert.getSubjectX500Principal().getName();
            // getName returns the RFC 2253 form, which LdapName can parse directly.
            LdapName ldapDN = new LdapName(subjectDN);

            String expectedDomain = null;
            // LdapName lists RDNs right to left relative to the string, so if the DN held several
            // CN entries, the rightmost one would be taken.
            for (Rdn rdn : ldapDN.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    expectedDomain = rdn.getValue().toString();
                    break;
                }
            }

            if (expectedDomain == null || expectedDomain.isEmpty()) {
                log.info("Verification failed: Common Name (CN/Domain) could not be found in the certificate DN.");
                return false;
            }

            // 6. DNS Resolution Check (the CN domain must resolve to the expected IP)
            try {
                boolean ipMatches = false;
                // If the CN is already an IP literal, getAllByName returns it without a lookup;
                // otherwise this performs a DNS query that may block.
                java.net.InetAddress[] allAddresses = java.net.InetAddress.getAllByName(expectedDomain);

                for (java.net.InetAddress address : allAddresses) {
                    if (address.getHostAddress().equals(expectedIp)) {
                        ipMatches = true;
                        break;
                    }
                }

                if (!ipMatches) {
                    log.info("Verification failed: Certificate domain '{}' does not resolve to the expected IP '{}'.",
                            expectedDomain, expectedIp);
                    return false;
                }

            } catch (java.net.UnknownHostException e) {
                log.info("Verification failed: Could not resolve domain '{}' via DNS.", expectedDomain);
                return false;
            }

            // 7. Success!
            log.info("Certificate verification successful. Device cert is authentic and active.");
            return true;

        } catch (FileNotFoundException e) {
            // Only the device certificate path can trigger this branch, because the
            // FileInputStream constructor opens it; the CA resource never throws here.
            log.info("Verification failed: One of the certificate files could not be found.", e);
            return false;
        } catch (CertificateExpiredException e) {
            log.info("Verification failed: The device certificate has expired.");
            return false;
        } catch (CertificateNotYetValidException e) {
            log.info("Verification failed: The device certificate is not yet valid (check system clock).");
            return false;
        } catch (SignatureException e) {
            log.info("Verification failed: Digital signature mismatch. The certificate was NOT signed by the provided CA.");
            return false;
        } catch (Exception e) {
            // Catches parse errors, a null CA stream, an unparsable DN and any other verify
            // failure.
            log.info("Verification failed: An unexpected error occurred: {}", e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void startup(LicenseState activationState) {
        // Requires the Perspective module to be present, because both registries come from its
        // context.
        var perspectiveContext = PerspectiveContext.get(gatewayContext);
        componentRegistry = perspectiveContext.getComponentRegistry();
        delegateRegistry = perspectiveContext.getComponentModelDelegateRegistry();
        // License state is set before any delegate exists; each delegate gets the current value
        // anyway because addListener notifies immediately.
        updateLicenseState(activationState);


        if (componentRegistry != null) {
            componentRegistry.registerComponent(com.zentevo.common.components.charts.PlotChart.DESCRIPTOR);
            componentRegistry.registerComponent(com.zentevo.common.components.charts.D3Chart.DESCRIPTOR);
            componentRegistry.registerComponent(com.zentevo.common.components.charts.BarChart.DESCRIPTOR);
            componentRegistry.registerComponent(com.zentevo.common.components.charts.LineAreaChart.DESCRIPTOR);
            componentRegistry.registerComponent(com.zentevo.common.components.charts.DotChart.DESCRIPTOR);
            componentRegistry.registerComponent(com.zentevo.common.components.charts.RuleChart.DESCRIPTOR);
            componentRegistry.registerComponent(com.zentevo.common.components.charts.NetworkChart.DESCRIPTOR);
            componentRegistry.registerComponent(com.zentevo.common.components.charts.DensityChart.DESCRIPTOR);
            componentRegistry.registerComponent(com.zentevo.common.components.charts.GeometricChart.DESCRIPTOR);
            componentRegistry.registerComponent(com.zentevo.common.components.charts.SankeyChart.DESCRIPTOR);
            log.info("Ultra Charts module successfully initialized.");
        } else {
            log.error("Reference to component registry not found, Ultra Chart Components will fail to function!");
        }

        // Each type id maps to a factory that creates one LicenseStateDelegate per component
        // instance. These ids must match the component descriptors and the ids removed in
        // shutdown, or delegates would not attach or would linger.
        if (delegateRegistry != null) {
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.PlotChart",
                    (component) -> new LicenseStateDelegate(component,this));
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.D3Chart",
                    (component) -> new LicenseStateDelegate(component,this));
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.BarChart",
                    (component) -> new LicenseStateDelegate(component,this));
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.LineAreaChart",
                    (component) -> new LicenseStateDelegate(component,this));
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.DotChart",
                    (component) -> new LicenseStateDelegate(component,this));
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.RuleChart",
                    (component) -> new LicenseStateDelegate(component,this));
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.NetworkChart",
                    (component) -> new LicenseStateDelegate(component,this));
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.DensityChart",
                    (component) -> new LicenseStateDelegate(component,this));
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.GeometricChart",
                    (component) -> new LicenseStateDelegate(component,this));
            delegateRegistry.register(
                    "com.zentevo.UltraCharts.SankeyChart",
                    (component) -> new LicenseStateDelegate(component,this));

        }

        // Tag sync starts only after the components are registered.
        tagSyncService.start();
    }

    @Override
    public void shutdown() {
        log.info("Shutting down Ultra Charts module and removing registered components.");

        if (componentRegistry != null) {
            // Removal uses the same type id strings as registration in startup.
            componentRegistry.removeComponent("com.zentevo.UltraCharts.PlotChart");
            componentRegistry.removeComponent("com.zentevo.UltraCharts.D3Chart");
            componentRegistry.removeComponent("com.zentevo.UltraCharts.BarChart");
            componentRegistry.removeComponent("com.zentevo.UltraCharts.LineAreaChart");
            componentRegistry.removeComponent("com.zentevo.UltraCharts.DotChart");
            componentRegistry.removeComponent("com.zentevo.UltraCharts.RuleChart");
            componentRegistry.removeComponent("com.zentevo.UltraCharts.NetworkChart");
            componentRegistry.removeComponent("com.zentevo.UltraCharts.DensityChart");
            componentRegistry.removeComponent("com.zentevo.UltraCharts.GeometricChart");
            componentRegistry.removeComponent("com.zentevo.UltraCharts.SankeyChart");
        } else {
            log.warn("Component registry was null, could not unregister Ultra Charts Components.");
        }

        if (delegateRegistry != null) {
            delegateRegistry.remove("com.zentevo.UltraCharts.PlotChart");
            delegateRegistry.remove("com.zentevo.UltraCharts.D3Chart");
            delegateRegistry.remove("com.zentevo.UltraCharts.BarChart");
            delegateRegistry.remove("com.zentevo.UltraCharts.LineAreaChart");
            delegateRegistry.remove("com.zentevo.UltraCharts.DotChart");
            delegateRegistry.remove("com.zentevo.UltraCharts.RuleChart");
            delegateRegistry.remove("com.zentevo.UltraCharts.NetworkChart");
            delegateRegistry.remove("com.zentevo.UltraCharts.DensityChart");
            delegateRegistry.remove("com.zentevo.UltraCharts.GeometricChart");
            delegateRegistry.remove("com.zentevo.UltraCharts.SankeyChart");
        }

        // Both services are stopped after the components are removed.
        tagSyncService.stop();
        analysisService.shutdown();
    }

    @Override
    public void notifyLicenseStateChanged(LicenseState activationState) {
        // Runs the same path as startup, so every listening delegate receives the new flag.
        updateLicenseState(activationState);

    }

    private void updateLicenseState(LicenseState state) {
        // && binds tighter than ||, so this reads as Activated, or Trial and not expired. Trial
        // with an expired trial gives false, and any other mode gives false.
        this.licensed = state.getLicenseMode() == LicenseMode.Activated || state.getLicenseMode() == LicenseMode.Trial && !state.isTrialExpired();
        // setActive notifies every listener even when the value has not changed.
        activationState.setActive(licensed);
        TrialModeDetector.cacheLicenseState(state);


    }


    @Override
    public Optional<String> getMountedResourceFolder() {
        // Serves the module's bundled mounted folder under the alias below, from which the
        // components' client resources can be loaded.
        return Optional.of("mounted");
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("UltraCharts-components");
    }

}
