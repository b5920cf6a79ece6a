/*
 * Gathers one feedback entry for upload: numeric type and tag, the device model, description,
 * version, contact and attached files. Every value goes in through a plain setter with no
 * validation. Whether the sender is a promoter is not stored; it is read from CommonUtil's edition
 * flag at call time.
 */
package com.obtatec.telepath.remote.vo;

import com.obtatec.telepath.util.CommonUtil;

import java.io.File;
import java.util.List;

/**
 * 上传到服务器的一条反馈.
 */
public class Feedback {

    private int type;
    private int tag;
    private String model;
    private String description;
    private String version;
    private String contact;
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

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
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

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public List<File> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<File> attachments) {
        this.attachments = attachments;
    }

    /**
     * 促销员版本的反馈来自促销员, 用户版本的来自用户.
     */
    public boolean isFromPromoter() {
        // Reads the flag CommonUtil loads from system properties, so every instance gives the same
        // answer until CommonUtil.initEnv runs again.
        return !CommonUtil.isUserEdition();
    }
}
