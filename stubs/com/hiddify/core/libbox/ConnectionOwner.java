// Stand-in for the sing-box core's Java bindings (com.hiddify.core.libbox, a native Go library that no
// registry here serves): only what MaomaoVpnService uses, working from the config it is given.
package com.hiddify.core.libbox;

// The app that owns a connection.
public final class ConnectionOwner {
    private int userId = -1;
    private String userName = "";
    private String androidPackageName = "";

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAndroidPackageName() {
        return androidPackageName;
    }

    public void setAndroidPackageName(String androidPackageName) {
        this.androidPackageName = androidPackageName;
    }
}
