/*
 * Exposes Java system properties to Shindig expressions as the function system_property under
 * prefix tw, by registering ReadProperties with the Functions base.
 */
package com.thoughtworks.studios.platform.shindig;

import org.apache.shindig.expressions.Functions;

public class ContainerConfigFunctions extends Functions {
    public ContainerConfigFunctions() {
        super(ReadProperties.class);
    }

    public static class ReadProperties {
        @Functions.Expose(prefix = "tw", names = "system_property")
        public static String systemProperty(String name) {
            // Returns null when the named property is unset.
            return System.getProperty(name);
        }
    }
}
