/*
 * Checks that GatewayHook.isCertificateValid returns false when the certificate file does not
 * exist, and also when the file is empty and the CA resource path is absent, and that a new hook
 * does not report isFreeModule.
 */
package com.zentevo.gateway;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;

class CertificateCheckTest {

    @Test
    void refusesWithoutCertificateFileOrCaResource(@TempDir Path dir) throws Exception {
        GatewayHook hook = new GatewayHook();
        assertFalse(hook.isCertificateValid(dir.resolve("missing.cert.pem").toString(), "/security/ca-chain.cert.pem", "198.19.50.5"));
        Path emptyFile = Files.createFile(dir.resolve("device.cert.pem"));
        assertFalse(hook.isCertificateValid(emptyFile.toString(), "/no/such/ca.pem", "198.19.50.5"));
        assertFalse(hook.isFreeModule());
    }
}
