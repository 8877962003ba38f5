/*
 * Lets model objects render themselves as string-keyed maps.
 */
package com.zentevo.common.model;

import java.util.Map;

public interface Mappable {

    Map<String, Object> toMap();
}
