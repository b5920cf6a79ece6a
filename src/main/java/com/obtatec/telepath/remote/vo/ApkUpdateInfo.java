/*
 * Holds the reply of an update check: a display version, a release note and a list of packages.
 * Each package has a download path and a byte count. Only plain getters and setters are here, with
 * no checks, so models stays null until set.
 */
package com.obtatec.telepath.remote.vo;

import java.util.List;

/**
 * 升级检查的应答: 最新版本号, 更新说明, 以及各机型的安装包 (下载地址与字节数).
 */
public class ApkUpdateInfo {

    private String displayVersion;
    private String releaseNote;
    private List<Model> models;

    public String getDisplayVersion() {
        return displayVersion;
    }

    public void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public List<Model> getModels() {
        return models;
    }

    public void setModels(List<Model> models) {
        this.models = models;
    }

    /**
     * One installable package; size is a long so byte counts above the int range still fit.
     */
    public static class Model {
        private String path;
        private long size;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
