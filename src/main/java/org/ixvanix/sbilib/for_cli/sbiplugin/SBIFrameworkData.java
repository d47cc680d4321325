/*
 * Holds one framework or add-on of a rootstrap. The path and name are set when it is built, and
 * the path can be replaced later. The type starts as "framework" and the description starts as
 * null until they are set.
 */
package org.ixvanix.sbilib.for_cli.sbiplugin;

/**
 * A framework or add-on of a rootstrap, read from a PackageInfo file.
 */
public class SBIFrameworkData {
    private String path;
    private String name;
    /**
     * This is the default kind. A caller describing an add-on changes it through setType.
     */
    private String type = "framework";
    private String description;

    public SBIFrameworkData(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
