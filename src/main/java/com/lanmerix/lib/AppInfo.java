/*
 * Holds the name, package and version of one installed app so that IsSafe can test the name and
 * package against a fixed list of substrings.
 */
package com.lanmerix.lib;

public class AppInfo {
    public String appName = "";
    public String packageName = "";
    public String versionName = "";
    public int versionCode = 0;

    /**
     * Starts true and only IsSafe ever clears it, so once an app matches, later calls on the same
     * instance return false even if the fields are changed.
     */
    boolean isSafe = true;
    // Flags known cheat tools by app name or package name.
    public boolean IsSafe() {
        // contains is case-sensitive and matches anywhere in the string. The default empty fields
        // match none of these non-empty patterns, so they leave the app counted as safe.
        if (appName.contains("八门神器")) {
            isSafe = false;
        }
        if (packageName.contains("com.mc.sq")) {
            isSafe = false;
        }
        if (appName.contains("烧饼启动器")) {
            isSafe = false;
        }
        if (appName.contains("烧饼修改器")) {
            isSafe = false;
        }
        if (packageName.contains("com.sb.secret")) {
            isSafe = false;
        }
        if (appName.contains("gamekiller")) {
            isSafe = false;
        }
        if (packageName.contains("gamecheater")) {
            isSafe = false;
        }
        if (packageName.contains("gamehack")) {
            isSafe = false;
        }
        if (appName.contains("手机游侠")) {
            isSafe = false;
        }
        if (packageName.contains("com.saitsoft.gamecheater")) {
            isSafe = false;
        }
        if (appName.contains("泡椒游侠")) {
            isSafe = false;
        }
        if (appName.contains("葫芦侠")) {
            isSafe = false;
        }
        if (packageName.contains("com.huluxia.gametools")) {
            isSafe = false;
        }
        if (appName.contains("泡椒修改器")) {
            isSafe = false;
        }
        if (packageName.contains("com.paojiao.youxia")) {
            isSafe = false;
        }
        if (appName.contains("虫虫助手")) {
            isSafe = false;
        }
        return isSafe;
    }
    public void print() {
    }
}
