/*
 * Checks that the tw:system_property function from ContainerConfigFunctions works inside Shindig
 * container config expressions. A property that is set resolves to its value, and one that is
 * unset resolves to an empty string.
 */
package com.thoughtworks.studios.platform.shindig;

import static org.junit.Assert.assertEquals;

import org.apache.shindig.config.JsonContainerConfig;
import org.apache.shindig.expressions.Expressions;
import org.apache.shindig.expressions.juel.JuelProvider;
import org.apache.shindig.expressions.juel.JuelTypeConverter;
import org.json.JSONObject;
import org.junit.Test;

public class ContainerConfigFunctionsTest {
    @Test
    public void containerConfigResolvesSystemProperties() throws Exception {
        System.setProperty("container.config.test", "from-system");
        Expressions expressions = new Expressions(new ContainerConfigFunctions(), null, new JuelTypeConverter(), new JuelProvider());
        // The JSON uses single quotes, and gadgets.container names the container "default" so that
        // getString can look keys up under it.
        JSONObject json = new JSONObject("{'default': {'gadgets.container': ['default'],"
                + " 'set': '${tw:system_property(\"container.config.test\")}',"
                + " 'unset': '${tw:system_property(\"container.config.unset\")}'}}");
        JsonContainerConfig config = new JsonContainerConfig(json, expressions);
        assertEquals("from-system", config.getString("default", "set"));
        // An unset property yields "" instead of null or the unexpanded expression.
        assertEquals("", config.getString("default", "unset"));
    }
}
