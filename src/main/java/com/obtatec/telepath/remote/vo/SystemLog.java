/*
 * Packages one system error log for upload: type and tag codes, a uuid and a sign, device model,
 * IMEI, description, version and attached files. Only plain accessors with no checks.
 */
package com.obtatec.telepath.remote.vo;

import java.io.File;
import java.util.List;

/**
 * 上传到服务器的一份系统错误日志.
 */
public class SystemLog {

    private int type;
    private int tag;
    /**
     * The uuid can come from CommonUtil.getUUID, which keeps one value per install in the default
     * shared preferences.
     */
    private String uuid;
    private String sign;
    private String model;
    private String imei;
    private String description;
    private String version;
    /**
     * Attachments are File objects; the zip of the device log written by
     * CommonUtil.getSystemLogAndCompressor can be one of them.
     */
    private List<File> attachments;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<File> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<File> attachments) {
        this.attachments = attachments;
    }
}
