/*
 * Marks a class as a plugin configuration. ConfigSanitizer treats a section whose type implements
 * it like a @Configuration class: its fields are walked and checked key by key.
 */
package com.renlaza.speawaysdk.config;

/** Marker for configuration classes; nested sections of such a type are sanitized field by field. */
public interface PluginConfig {
}
