/*
 * Describes a device model from the server by numeric id and name, with its list of ColorObject
 * colors. Plain accessors only, and colors stays null until set.
 */
package com.obtatec.telepath.remote.vo;

import java.util.List;

/**
 * 服务器上的机型及其颜色.
 */
public class DeviceModel {

    private int id;
    private String name;
    private List<ColorObject> colors;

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

    public List<ColorObject> getColors() {
        return colors;
    }

    public void setColors(List<ColorObject> colors) {
        this.colors = colors;
    }
}
