/*
 * Stand-in for the maker's library class of this name, which no package registry serves.
 */
package au.id.loone.util;

/**
 * The base of the classes that ConfigurationManager fills from configuration.
 */
public abstract class ConfigData {
}
