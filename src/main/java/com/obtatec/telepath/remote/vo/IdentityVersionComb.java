/*
 * Accumulates id:version pairs into one string in call order; isEmpty tells whether add was ever
 * called.
 */
package com.obtatec.telepath.remote.vo;

/**
 * 已发送反馈的全局id与本地回复版本号的组合, 以 "id:version,id:version" 的形式作为 ids 参数上传.
 */
public class IdentityVersionComb {

    private final StringBuilder mIds = new StringBuilder();

    /**
     * The comma is added only when text already exists, so add(5, 2) then add(9, 0) gives 5:2,9:0
     * with no leading comma.
     */
    public void add(int globalId, int replyVersion) {
        if (mIds.length() > 0) {
            mIds.append(',');
        }
        mIds.append(globalId).append(':').append(replyVersion);
    }

    public boolean isEmpty() {
        return mIds.length() == 0;
    }

    @Override
    public String toString() {
        return mIds.toString();
    }
}
