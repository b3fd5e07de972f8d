/*
 * Carries the server's answer to an update check: the new version name, the APK url, the change
 * notes and an upgrade flag.
 */
package com.talvidor.qhweishi.entity;

import java.io.Serializable;

/**
 * The newest version on the server, and whether it is newer than the running one.
 */
public class Version implements Serializable {
    private String newVersion;
    private String apkUrl;
    private String upgradeLog;
    /**
     * A primitive boolean, so it is false until set, and a Version never filled in reports no
     * upgrade.
     */
    private boolean upgrade;

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getUpgradeLog() {
        return upgradeLog;
    }

    public void setUpgradeLog(String upgradeLog) {
        this.upgradeLog = upgradeLog;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }
}
