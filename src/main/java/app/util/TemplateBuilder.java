/*
 * Collects name and value pairs and replaces each "{name}" in binding order when build runs. The
 * template field is never changed, so build can be called again after more binds.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills the "{name}" placeholders of a string, e.g. of("Share {app_name}").bind("app_name", "X")
 * .build() gives "Share X".
 */
public class TemplateBuilder {

    private final String template;
    /**
     * LinkedHashMap keeps binding order, which matters when a value contains a placeholder that is
     * bound later. Binding the same name twice keeps the last value.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    private TemplateBuilder(String template) {
        this.template = template;
    }

    public static TemplateBuilder of(String template) {
        return new TemplateBuilder(template);
    }

    public TemplateBuilder bind(String name, String value) {
        values.put(name, value);
        return this;
    }

    public String build() {
        String result = template;
        for (Map.Entry<String, String> entry : values.entrySet())
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        return result;
    }
}
