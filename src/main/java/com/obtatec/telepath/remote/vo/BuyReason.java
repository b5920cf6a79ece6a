/*
 * A buy reason is either a chosen option id or free text for another reason. Each constructor sets
 * only one, leaving reasonId at 0 or otherReason null.
 */
package com.obtatec.telepath.remote.vo;

/**
 * 购买原因: 选项id, 或 "其他" 原因的文字.
 */
public class BuyReason {

    private int reasonId;
    private String otherReason;

    public BuyReason(int reasonId) {
        this.reasonId = reasonId;
    }

    public BuyReason(String otherReason) {
        this.otherReason = otherReason;
    }

    public int getReasonId() {
        return reasonId;
    }

    public String getOtherReason() {
        return otherReason;
    }
}
