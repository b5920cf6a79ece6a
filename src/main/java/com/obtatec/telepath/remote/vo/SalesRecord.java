/*
 * Carries one sales record for upload: model and color ids, customer gender, age range and type
 * codes, and a region id. It also holds the IMEI, customer contact and address, a suggestion and a
 * list of buy reasons. Fields are reached only through plain accessors without checks, and unset
 * values stay null or 0.
 */
package com.obtatec.telepath.remote.vo;

import java.util.List;

/**
 * 上传到服务器的一条销售记录.
 */
public class SalesRecord {

    private int model;
    /**
     * Color is an int id. CommonUtil.getColorIdByName turns a color_array name into such an id and
     * returns -1 for an unknown name.
     */
    private int color;
    private int custGender;
    /**
     * Age range is an int id. CommonUtil.getAgeNameById maps it back to an age_array name, or to
     * an empty string when no id matches.
     */
    private int custAgeArea;
    private int custType;
    private int regionId;
    private String imei;
    private String custContact;
    private String custAddress;
    private String suggestion;
    /**
     * Each BuyReason holds either an option id or free text, so one record can mix chosen reasons
     * with other text.
     */
    private List<BuyReason> buyReason;

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCustGender() {
        return custGender;
    }

    public void setCustGender(int custGender) {
        this.custGender = custGender;
    }

    public int getCustAgeArea() {
        return custAgeArea;
    }

    public void setCustAgeArea(int custAgeArea) {
        this.custAgeArea = custAgeArea;
    }

    public int getCustType() {
        return custType;
    }

    public void setCustType(int custType) {
        this.custType = custType;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCustContact() {
        return custContact;
    }

    public void setCustContact(String custContact) {
        this.custContact = custContact;
    }

    public String getCustAddress() {
        return custAddress;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public List<BuyReason> getBuyReason() {
        return buyReason;
    }

    public void setBuyReason(List<BuyReason> buyReason) {
        this.buyReason = buyReason;
    }
}
