/*
 * Holds one promoted app as parsed by ConfigFlurry.initData and displayed by MoreAppDialog; every
 * field has a plain getter and setter.
 */
package com.lordavia.audiofitplus.acts;

public class MoreAppObject {
    private String pkm, linkIcon, des, linkBanner, name;
    /**
     * Parsed from a numeric string in initData; it is the only int field.
     */
    private int priority;
    private String mNumberRate;
    private String mTotalDownload;

    /**
     * Argument order follows the JSON keys pkm, icon, des, cover, title, priority, numberRate and
     * totalDownload; cover is stored as linkBanner and title as name. Rating and download count
     * stay strings and are displayed exactly as received.
     */
    public MoreAppObject(String pkm, String linkIcon, String des, String linkBanner, String name, int priority,
                         String mNumberRate, String totalDownload) {
        this.pkm = pkm;
        this.linkIcon = linkIcon;
        this.des = des;
        this.linkBanner = linkBanner;
        this.name = name;
        this.priority = priority;
        this.mNumberRate = mNumberRate;
        this.mTotalDownload = totalDownload;
    }

    public String getPkm() {
        return pkm;
    }

    public void setPkm(String pkm) {
        this.pkm = pkm;
    }

    public String getLinkIcon() {
        return linkIcon;
    }

    public void setLinkIcon(String linkIcon) {
        this.linkIcon = linkIcon;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getLinkBanner() {
        return linkBanner;
    }

    public void setLinkBanner(String linkBanner) {
        this.linkBanner = linkBanner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getmNumberRate() {
        return mNumberRate;
    }

    public void setmNumberRate(String mNumberRate) {
        this.mNumberRate = mNumberRate;
    }

    public String getmTotalDownload() {
        return mTotalDownload;
    }

    public void setmTotalDownload(String mTotalDownload) {
        this.mTotalDownload = mTotalDownload;
    }
}
