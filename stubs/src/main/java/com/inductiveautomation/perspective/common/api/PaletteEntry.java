// Stand-in for the host platform's component API: one entry of a component in the designer palette.
package com.inductiveautomation.perspective.common.api;

import com.inductiveautomation.ignition.common.gson.JsonObject;

import java.awt.image.BufferedImage;

public record PaletteEntry(String id, String label, String tooltip, BufferedImage thumbnail, JsonObject props) {
}
