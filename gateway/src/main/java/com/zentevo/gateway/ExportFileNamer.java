package com.zentevo.gateway;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.common.model.GatewayAnalyzerSnapshot;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Builds export file names: "<base>[_<yyyyMMdd>][_<HHmmss>].<extension>".
 */
public final class ExportFileNamer
{
    private static final String DEFAULT_BASE_NAME = "analysis-export";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private ExportFileNamer()
    {
    }

    /**
     * Date and time come from the snapshot's timestamp (now without a snapshot). The context may
     * be null: the gateway's zone is this JVM's default zone.
     */
    public static String buildFileName(String extension, GatewayAnalyzerSnapshot snapshot, GatewayContext context,
                                       AnalysisExportSettingsConfig settings)
    {
        String base = settings.exportFileBaseName();
        base = base == null || base.isBlank() ? DEFAULT_BASE_NAME : base.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        Instant instant = snapshot != null ? Instant.ofEpochMilli(snapshot.getTimestamp()) : Instant.now();
        ZonedDateTime time = instant.atZone(zoneOf(settings));
        StringBuilder name = new StringBuilder(base);
        if (settings.exportFilenameIncludeDate())
        {
            name.append('_').append(DATE.format(time));
        }
        if (settings.exportFilenameIncludeTime())
        {
            name.append('_').append(TIME.format(time));
        }
        return name.append('.').append(extension).toString();
    }

    /**
     * "utc" and "named" (timestampZoneId) in any case; anything else, or an unknown zone id, is
     * the gateway's zone.
     */
    private static ZoneId zoneOf(AnalysisExportSettingsConfig settings)
    {
        String mode = settings.timestampTimeZone();
        if ("utc".equalsIgnoreCase(mode))
        {
            return ZoneOffset.UTC;
        }
        if ("named".equalsIgnoreCase(mode) && settings.timestampZoneId() != null)
        {
            try
            {
                return ZoneId.of(settings.timestampZoneId().trim());
            }
            catch (DateTimeException ignored)
            {
                // Falls through to the gateway's zone.
            }
        }
        return ZoneId.systemDefault();
    }
}
