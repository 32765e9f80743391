package com.selteria.etl.config;

/**
 * Public interface for all the configurations. Configurations are essentially a
 * key-value container that allows software components to find their parameters in a uniform
 * manner. Since in different situations configuration data may be stored in different
 * form (e.g., java Properties, XML node attributes, etc.), we define this uniform
 * interface that hides the physical storage type of the properties
 */

public interface IxConfig {
    /**
     * Throws when the name is absent. Use the two-argument form to get a default instead.
     */
    public String get(String name) throws Throwable;

    public String get(String name, String defValue) throws Throwable;

    public void set(String name, String value);

    public void remove(String name);

    public Object getObject(String name) throws Throwable;

    public void setObject(String name, Object value);

    /**
     * Loads entries from the implementation's underlying storage into this configuration.
     */
    public void read() throws Throwable;
}
