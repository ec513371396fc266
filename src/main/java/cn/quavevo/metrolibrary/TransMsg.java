/*
 * Mutable holder for one transaction, with string fields plus two int flags. It only stores and
 * returns what callers set, with no parsing or checks. It can be built empty and filled through
 * setters, or built with the eleven-argument constructor and completed through setters. It has no
 * equals or hashCode, so two instances with identical fields still compare as different objects.
 */
package cn.quavevo.metrolibrary;

/**
 * 一次交易（进站、出站、票亭）的信息，字段为十六进制文本
 */
public class TransMsg {

    /**
     * Both ints start at 0 under either constructor and change only through their setters.
     */
    private int intFlag;
    private int repeatFlag;
    private String strCurSite;
    private String strTransFlag;
    private String strEntsite;
    private String strEntTime;
    private String strExtSite;
    private String strExtTime;
    private String strTransMoney;
    private String strThisSum;
    private String strThisCount;
    private String strMac;
    private String strCardCnt;
    private String strTransType;
    private String strAgmNum;
    private String strTransTime;
    private String strRfu;
    private String strAppMAC;

    /**
     * Leaves every field at its default, null for strings and 0 for ints, ready to be filled
     * through the setters.
     */
    public TransMsg() {
    }

    /**
     * Sets eleven string fields in parameter order; strTransType, strAgmNum, strTransTime, strRfu,
     * strAppMAC and both int flags keep their defaults. Every parameter is a String, so arguments
     * passed in the wrong order still compile and are silently stored in the wrong fields.
     */
    public TransMsg(String strCurSite, String strTransFlag, String strEntsite, String strEntTime, String strExtSite, String strExtTime, String strTransMoney, String strThisSum, String strThisCount, String strMac, String strCardCnt) {
        this.strCurSite = strCurSite;
        this.strTransFlag = strTransFlag;
        this.strEntsite = strEntsite;
        this.strEntTime = strEntTime;
        this.strExtSite = strExtSite;
        this.strExtTime = strExtTime;
        this.strTransMoney = strTransMoney;
        this.strThisSum = strThisSum;
        this.strThisCount = strThisCount;
        this.strMac = strMac;
        this.strCardCnt = strCardCnt;
    }

    public int getIntFlag() {
        return intFlag;
    }

    public void setIntFlag(int intFlag) {
        this.intFlag = intFlag;
    }

    public int getRepeatFlag() {
        return repeatFlag;
    }

    public void setRepeatFlag(int repeatFlag) {
        this.repeatFlag = repeatFlag;
    }

    /**
     * The getters return the stored reference as it is, null for any field never set.
     */
    public String getStrCurSite() {
        return strCurSite;
    }

    public void setStrCurSite(String strCurSite) {
        this.strCurSite = strCurSite;
    }

    public String getStrTransFlag() {
        return strTransFlag;
    }

    public void setStrTransFlag(String strTransFlag) {
        this.strTransFlag = strTransFlag;
    }

    public String getStrEntsite() {
        return strEntsite;
    }

    public void setStrEntsite(String strEntsite) {
        this.strEntsite = strEntsite;
    }

    public String getStrEntTime() {
        return strEntTime;
    }

    public void setStrEntTime(String strEntTime) {
        this.strEntTime = strEntTime;
    }

    public String getStrExtSite() {
        return strExtSite;
    }

    public void setStrExtSite(String strExtSite) {
        this.strExtSite = strExtSite;
    }

    public String getStrExtTime() {
        return strExtTime;
    }

    public void setStrExtTime(String strExtTime) {
        this.strExtTime = strExtTime;
    }

    public String getStrTransMoney() {
        return strTransMoney;
    }

    public void setStrTransMoney(String strTransMoney) {
        this.strTransMoney = strTransMoney;
    }

    public String getStrThisSum() {
        return strThisSum;
    }

    public void setStrThisSum(String strThisSum) {
        this.strThisSum = strThisSum;
    }

    public String getStrThisCount() {
        return strThisCount;
    }

    public void setStrThisCount(String strThisCount) {
        this.strThisCount = strThisCount;
    }

    public String getStrMac() {
        return strMac;
    }

    public void setStrMac(String strMac) {
        this.strMac = strMac;
    }

    public String getStrCardCnt() {
        return strCardCnt;
    }

    public void setStrCardCnt(String strCardCnt) {
        this.strCardCnt = strCardCnt;
    }

    /**
     * Neither constructor sets strTransType; it stays null until setStrTransType is called.
     */
    public String getStrTransType() {
        return strTransType;
    }

    public void setStrTransType(String strTransType) {
        this.strTransType = strTransType;
    }

    public void setStrAgmNum(String strAgmNum) {
        this.strAgmNum = strAgmNum;
    }

    public void setStrTransTime(String strTransTime) {
        this.strTransTime = strTransTime;
    }

    public void setStrRfu(String strRfu) {
        this.strRfu = strRfu;
    }

    public void setStrAppMAC(String strAppMAC) {
        this.strAppMAC = strAppMAC;
    }
}
