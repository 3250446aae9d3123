package com.fc.tjlib.permission;

import java.util.List;

/**
 * Stand-in for the tjlib library's permission callback.
 */
public interface PermissionCallback {

    void onGranted();

    /**
     * @param neverAskAgain true when the system will not ask for the first denied permission again
     */
    void onDenied(List<String> denied, boolean neverAskAgain);
}
