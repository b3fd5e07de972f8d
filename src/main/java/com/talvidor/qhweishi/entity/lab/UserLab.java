package com.talvidor.qhweishi.entity.lab;

import android.content.Context;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.Version;

/**
 * Keeps the signed-in user and the server's newest version, both read from the login response.
 */
public class UserLab {

    private static User sUser;
    private static JSONObject sVersion;

    /**
     * Builds the user from a login response and keeps it; a null response gives the kept user.
     */
    public static User getUser(Context context, String response) {
        if (response != null) {
            JSONObject json = JSONUtil.parseObj(response);
            JSONObject object = json.getJSONObject("user");
            User user = new User();
            user.setUsername(object.getStr("username"));
            user.setNickName(object.getStr("nickName"));
            user.setPhone(object.getStr("phone"));
            user.setEmail(object.getStr("email"));
            user.setDeptName(object.getStr("deptName"));
            user.setToken(json.getStr("token"));
            sUser = user;
            sVersion = json.getJSONObject("version");
        }
        return sUser;
    }

    /**
     * The newest version compared with the running one; null while no login response held one.
     */
    public static Version getVersion(String versionName, String response) {
        if (response != null) {
            sVersion = JSONUtil.parseObj(response).getJSONObject("version");
        }
        if (sVersion == null) {
            return null;
        }
        Version version = new Version();
        version.setNewVersion(sVersion.getStr("name"));
        version.setApkUrl(sVersion.getStr("apkUrl"));
        version.setUpgradeLog(sVersion.getStr("log"));
        version.setUpgrade(compare(version.getNewVersion(), versionName) > 0);
        return version;
    }

    public static void clearUser() {
        sUser = null;
        sVersion = null;
    }

    // Compares dotted version names number by number.
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
