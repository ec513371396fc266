/*
 * Nested plain data holders: an account string and a face string beside a qrcode object, which
 * groups three sub-beans. Every field is a String or another bean, and values are set only through
 * constructors and setters, with no validation or conversion.
 */
package cn.quavevo.faceRe.bean;

/**
 * Top-level holder. Any field-based JSON mapper such as Gson would use the field names account,
 * qrcode and face as keys.
 */
public class APP2Hub {

    private String account;
    private QrcodeBean qrcode;
    private String face;

    /**
     * All three values are stored as given; null is accepted for any of them.
     */
    public APP2Hub(String account, QrcodeBean qrcode, String face) {
        this.account = account;
        this.qrcode = qrcode;
        this.face = face;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public QrcodeBean getQrcode() {
        return qrcode;
    }

    public void setQrcode(QrcodeBean qrcode) {
        this.qrcode = qrcode;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    /**
     * Groups the account, transinfo and security sub-beans. It holds no data of its own beyond
     * these references.
     */
    public static class QrcodeBean {

        private AccountBean account;
        private TransinfoBean transinfo;
        private SecurityBean security;

        /**
         * Takes the three sub-beans in declared field order and stores the references without
         * copying them.
         */
        public QrcodeBean(AccountBean account, TransinfoBean transinfo, SecurityBean security) {
            this.account = account;
            this.transinfo = transinfo;
            this.security = security;
        }

        public AccountBean getAccount() {
            return account;
        }

        public void setAccount(AccountBean account) {
            this.account = account;
        }

        public TransinfoBean getTransinfo() {
            return transinfo;
        }

        public void setTransinfo(TransinfoBean transinfo) {
            this.transinfo = transinfo;
        }

        public SecurityBean getSecurity() {
            return security;
        }

        public void setSecurity(SecurityBean security) {
            this.security = security;
        }

        /**
         * Five string fields stored exactly as passed in.
         */
        public static class AccountBean {

            private String system;
            private String bleMac;
            private String token;
            private String userAuth;
            private String bankMac;

            /**
             * Parameter order matches field order (system, bleMac, token, userAuth, bankMac), so
             * swapping two string arguments compiles silently.
             */
            public AccountBean(String system, String bleMac, String token, String userAuth, String bankMac) {
                this.system = system;
                this.bleMac = bleMac;
                this.token = token;
                this.userAuth = userAuth;
                this.bankMac = bankMac;
            }

            public String getSystem() {
                return system;
            }

            public void setSystem(String system) {
                this.system = system;
            }

            public String getBleMac() {
                return bleMac;
            }

            public void setBleMac(String bleMac) {
                this.bleMac = bleMac;
            }

            public String getToken() {
                return token;
            }

            public void setToken(String token) {
                this.token = token;
            }

            public String getUserAuth() {
                return userAuth;
            }

            public void setUserAuth(String userAuth) {
                this.userAuth = userAuth;
            }

            public String getBankMac() {
                return bankMac;
            }

            public void setBankMac(String bankMac) {
                this.bankMac = bankMac;
            }
        }

        /**
         * Thirteen string fields. Each value, including times and amounts, is kept as text with no
         * parsing.
         */
        public static class TransinfoBean {

            private String curSite;
            private String cardType;
            private String transFlag;
            private String entSite;
            private String entTime;
            private String extSite;
            private String extTime;
            private String transMoney;
            private String thisSum;
            private String thisCount;
            private String processMac;
            private String codeCnt;
            private String rfu;

            /**
             * All thirteen parameters are Strings in declared field order, so the compiler cannot
             * catch a misplaced argument; callers must match positions exactly.
             */
            public TransinfoBean(String curSite, String cardType, String transFlag, String entSite, String entTime, String extSite, String extTime, String transMoney, String thisSum, String thisCount, String processMac, String codeCnt, String rfu) {
                this.curSite = curSite;
                this.cardType = cardType;
                this.transFlag = transFlag;
                this.entSite = entSite;
                this.entTime = entTime;
                this.extSite = extSite;
                this.extTime = extTime;
                this.transMoney = transMoney;
                this.thisSum = thisSum;
                this.thisCount = thisCount;
                this.processMac = processMac;
                this.codeCnt = codeCnt;
                this.rfu = rfu;
            }

            public String getCurSite() {
                return curSite;
            }

            public void setCurSite(String curSite) {
                this.curSite = curSite;
            }

            public String getCardType() {
                return cardType;
            }

            public void setCardType(String cardType) {
                this.cardType = cardType;
            }

            public String getTransFlag() {
                return transFlag;
            }

            public void setTransFlag(String transFlag) {
                this.transFlag = transFlag;
            }

            public String getEntSite() {
                return entSite;
            }

            public void setEntSite(String entSite) {
                this.entSite = entSite;
            }

            public String getEntTime() {
                return entTime;
            }

            public void setEntTime(String entTime) {
                this.entTime = entTime;
            }

            public String getExtSite() {
                return extSite;
            }

            public void setExtSite(String extSite) {
                this.extSite = extSite;
            }

            public String getExtTime() {
                return extTime;
            }

            public void setExtTime(String extTime) {
                this.extTime = extTime;
            }

            public String getTransMoney() {
                return transMoney;
            }

            public void setTransMoney(String transMoney) {
                this.transMoney = transMoney;
            }

            public String getThisSum() {
                return thisSum;
            }

            public void setThisSum(String thisSum) {
                this.thisSum = thisSum;
            }

            public String getThisCount() {
                return thisCount;
            }

            public void setThisCount(String thisCount) {
                this.thisCount = thisCount;
            }

            public String getProcessMac() {
                return processMac;
            }

            public void setProcessMac(String processMac) {
                this.processMac = processMac;
            }

            public String getCodeCnt() {
                return codeCnt;
            }

            public void setCodeCnt(String codeCnt) {
                this.codeCnt = codeCnt;
            }

            public String getRfu() {
                return rfu;
            }

            public void setRfu(String rfu) {
                this.rfu = rfu;
            }
        }

        /**
         * Three string fields stored as given.
         */
        public static class SecurityBean {

            private String availdDate;
            private String factor;
            private String applyMac;

            /**
             * Parameter order is availdDate, factor, applyMac, the same as the field order.
             */
            public SecurityBean(String availdDate, String factor, String applyMac) {
                this.availdDate = availdDate;
                this.factor = factor;
                this.applyMac = applyMac;
            }

            public String getAvaildDate() {
                return availdDate;
            }

            public void setAvaildDate(String availdDate) {
                this.availdDate = availdDate;
            }

            public String getFactor() {
                return factor;
            }

            public void setFactor(String factor) {
                this.factor = factor;
            }

            public String getApplyMac() {
                return applyMac;
            }

            public void setApplyMac(String applyMac) {
                this.applyMac = applyMac;
            }
        }
    }
}
