/*
 * Shared helpers for the gateway tests: settings records built by reflection from the defaults,
 * insertion-ordered maps, stub monitors, in-memory unzipping, and fake servlet requests and
 * responses made with java.lang.reflect.Proxy. The request proxy answers parameter, header and
 * input-stream calls from the maps and body it is given. FakeResponse records the status, error
 * message, headers and body bytes a handler writes through either the writer or the output stream.
 * Tests pass FakeResponse.proxy to a route handler and read the captured fields afterwards.
 * bytes() flushes the writer first, so text written through getWriter is included.
 */
package com.zentevo.gateway;

import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;
import com.zentevo.gateway.monitor.Monitor;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import launcher.FixtureGatewayContext;

final class TestSupport {
    private TestSupport() {
    }

    /**
     * Loads a fresh sample context on each call, so tests never share fixture state through this
     * helper.
     */
    static FixtureGatewayContext sampleContext() throws Exception {
        return FixtureGatewayContext.loadSample();
    }

    /** The default settings with the named components replaced. */
    static AnalysisExportSettingsConfig settings(Map<String, Object> changes) throws Exception {
        // Components are walked in declaration order, which is the canonical constructor's
        // parameter order. A key is replaced if present in changes even when mapped to null, and
        // names matching no component are ignored. A value of the wrong type makes newInstance
        // throw IllegalArgumentException.
        RecordComponent[] components = AnalysisExportSettingsConfig.class.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            values[i] = changes.containsKey(components[i].getName()) ? changes.get(components[i].getName())
                    : components[i].getAccessor().invoke(AnalysisExportSettingsTypeMeta.DEFAULT);
        }
        return AnalysisExportSettingsConfig.class.getDeclaredConstructor(types).newInstance(values);
    }

    /** An insertion-ordered map from key, value pairs. */
    static Map<String, Object> map(Object... keyValues) {
        // Pairs are read two at a time: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException. A repeated key keeps its first position but takes the later value.
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            out.put((String) keyValues[i], keyValues[i + 1]);
        }
        return out;
    }

    static Monitor monitor(String name, Supplier<Object> result) {
        // collect calls the supplier on every invocation, so a test can return a fresh value each
        // time or make collection throw.
        return new Monitor() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Object collect() {
                return result.get();
            }
        };
    }

    static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        // Each entry's name maps to its content decoded as UTF-8, in archive order. readAllBytes
        // stops at the end of the current entry, and a repeated entry name keeps only the last
        // content.
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    static RequestContext request(HttpMethod method, Map<String, String> params, Map<String, String> headers, String body) {
        // A null body becomes an empty stream, so handlers that read the body see no bytes rather
        // than a null stream.
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(
                body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        // Only getParameter, getHeader and getInputStream are answered; every other request method
        // returns null, so handlers under test may use only parameters, headers and the body.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                TestSupport.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (self, m, args) ->
                        switch (m.getName()) {
                            // A name absent from the map yields null, matching the servlet
                            // contract for a missing parameter.
                            case "getParameter" -> params.get((String) args[0]);
                            case "getHeader" -> headers.get((String) args[0]);
                            case "getInputStream" -> new ServletInputStream() {
                                @Override
                                public int read() {
                                    return in.read();
                                }

                                @Override
                                public int read(byte[] buffer, int offset, int length) {
                                    return in.read(buffer, offset, length);
                                }

                                @Override
                                public boolean isFinished() {
                                    // ByteArrayInputStream reports exactly the bytes remaining, so
                                    // the stream is finished once the body has been fully read.
                                    return in.available() == 0;
                                }

                                @Override
                                public boolean isReady() {
                                    return true;
                                }

                                @Override
                                public void setReadListener(ReadListener listener) {
                                }
                            };
                            default -> null;
                        });
        return new RequestContext(request, method);
    }

    /** Captures what a handler writes to its response. */
    static final class FakeResponse {
        /**
         * Stays 200 unless the handler calls setStatus or sendError.
         */
        int status = 200;
        String message;
        final Map<String, String> headers = new LinkedHashMap<>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        /**
         * Autoflush acts only on println, printf and format, so plain print or write output can
         * stay buffered until bytes() flushes it.
         */
        private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8), true);
        final HttpServletResponse proxy = (HttpServletResponse) Proxy.newProxyInstance(
                TestSupport.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (self, method, args) -> {
                    switch (method.getName()) {
                        case "sendError" -> {
                            status = (int) args[0];
                            // The one-argument sendError leaves message null, while the
                            // two-argument form records the text.
                            message = args.length > 1 ? (String) args[1] : null;
                        }
                        case "setStatus" -> status = (int) args[0];
                        // Both calls overwrite, so a header set twice keeps only its last value.
                        case "setHeader", "addHeader" -> headers.put((String) args[0], (String) args[1]);
                        case "setContentType" -> headers.put("Content-Type", (String) args[0]);
                        case "getWriter" -> {
                            return writer;
                        }
                        case "getOutputStream" -> {
                            // Every call returns a new stream writing into the same body buffer
                            // that the writer also fills.
                            return new ServletOutputStream() {
                                @Override
                                public void write(int b) {
                                    body.write(b);
                                }

                                @Override
                                public boolean isReady() {
                                    return true;
                                }

                                @Override
                                public void setWriteListener(WriteListener listener) {
                                }
                            };
                        }
                        default -> {
                        }
                    }
                    // Proxy methods with primitive return types cannot return null, so boolean
                    // queries answer false and int queries answer 0; everything else, including
                    // void setters, gets null.
                    return method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == int.class ? 0 : null;
                });

        byte[] bytes() {
            // Pushes any buffered writer text into body before copying the bytes.
            writer.flush();
            return body.toByteArray();
        }

        String text() {
            return new String(bytes(), StandardCharsets.UTF_8);
        }
    }
}
