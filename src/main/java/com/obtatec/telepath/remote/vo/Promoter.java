/*
 * Holds a promoter's profile: account, telephone, name, dealer, an int gender code and a region
 * id. Only plain getters and setters, with no validation; unset strings stay null and unset ints
 * stay 0.
 */
package com.obtatec.telepath.remote.vo;

/**
 * 促销员 (销售人员) 的资料.
 */
public class Promoter {

    private String account;
    private String telephone;
    private String name;
    private String dealer;
    /**
     * Gender is an int code, not text; CommonUtil.getSexIndexById can map such an id to its
     * position in sex_array_id.
     */
    private int gender;
    private int regionId;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDealer() {
        return dealer;
    }

    public void setDealer(String dealer) {
        this.dealer = dealer;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }
}
