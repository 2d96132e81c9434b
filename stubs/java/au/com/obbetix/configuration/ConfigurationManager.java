/*
 * Stand-in for the maker's library class of this name, which no package registry serves. Its
 * configuration source is the system properties.
 */
package au.com.obbetix.configuration;

import au.id.loone.util.ConfigData;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

/**
 * Hands out configuration objects.
 */
public class ConfigurationManager {

    /**
     * A new instance of the class, each property with a setter filled from the system property
     * "class name.property name" when that is set, e.g.
     * au.com.obbetix.localsecurity.authentication.WindowsAuthenticationConfigData.useWindowsAuthentication=true.
     */
    public static ConfigData get(Class<? extends ConfigData> configClass) {
        try {
            ConfigData config = configClass.getDeclaredConstructor().newInstance();
            for (PropertyDescriptor property : Introspector.getBeanInfo(configClass).getPropertyDescriptors()) {
                String value = System.getProperty(configClass.getName() + "." + property.getName());
                if (value != null && property.getWriteMethod() != null) {
                    PropertyEditor editor = PropertyEditorManager.findEditor(property.getPropertyType());
                    editor.setAsText(value);
                    property.getWriteMethod().invoke(config, editor.getValue());
                }
            }
            return config;
        } catch (ReflectiveOperationException | IntrospectionException e) {
            throw new IllegalStateException("Cannot configure " + configClass.getName(), e);
        }
    }
}
