/*
 * Carries one color name for a device model, with a plain getter and setter.
 */
package com.obtatec.telepath.remote.vo;

/**
 * 机型的一种颜色, 名称与 color_array 中的一致.
 */
public class ColorObject {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
