package com.gallanex.app.hardware.model;

/**
 * One entry of the hardware list; the id is its index in the hardware list resource.
 */
public class Hardware {
    private int id;
    private String name;
    private String description;

    /**
     * A tapped row hands this value to HardwareView, so it must match the entry's index in the
     * list resource.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
