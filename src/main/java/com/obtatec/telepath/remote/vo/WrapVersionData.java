/*
 * Pairs any payload type T with a long version number, so one wrapper serves every versioned
 * server reply; data stays null until set.
 */
package com.obtatec.telepath.remote.vo;

/**
 * 带版本号的服务器数据.
 */
public class WrapVersionData<T> {

    private long version;
    private T data;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
