/*
 * Keeps one HiCamera per device code in a static list. getInstance returns the session already
 * made for a code, or builds, connects and stores a new one. getHiManageLabs hands out a copy, so
 * callers can iterate while others add. After clearInstance empties the list, the next getInstance
 * for a code builds a new session.
 */
package com.talvidor.qhweishi.entity.lab;

import com.talvidor.qhweishi.base.ConfigFile;
import com.velrevia.control.HiCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * One camera session per device code, connected on first use and kept until the home closes.
 */
public class HiManageLab {

    private static final List<HiManageLab> sHiManageLabs = new ArrayList<>();

    private final String mCode;
    private final HiCamera mHiCamera;

    private HiManageLab(String code) {
        mCode = code;
        // The connect call runs inside the synchronized getInstance, so other lookups wait while
        // it runs.
        mHiCamera = new HiCamera(null, code, ConfigFile.CAMERA_USERNAME, ConfigFile.CAMERA_PASSWORD);
        mHiCamera.connect();
    }

    public static synchronized HiManageLab getInstance(String code) {
        for (HiManageLab lab : sHiManageLabs) {
            if (lab.mCode.equals(code)) {
                return lab;
            }
        }
        HiManageLab lab = new HiManageLab(code);
        sHiManageLabs.add(lab);
        return lab;
    }

    public static synchronized List<HiManageLab> getHiManageLabs() {
        return new ArrayList<>(sHiManageLabs);
    }

    public static synchronized void clearInstance() {
        sHiManageLabs.clear();
    }

    public HiCamera getHiCamera() {
        return mHiCamera;
    }
}
