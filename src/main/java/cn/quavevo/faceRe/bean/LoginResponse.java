/*
 * Holds the parsed login reply: a status, an account, face data, and a nested qrcode block whose
 * five strings are exposed through getters.
 */
package cn.quavevo.faceRe.bean;

public class LoginResponse {

    private ResponseBean response;

    public ResponseBean getResponse() {
        return response;
    }

    /**
     * There are no setters and no value constructors, so the fields can only be filled
     * reflectively, by a JSON converter that matches keys to field names exactly; a field stays
     * null when its key is absent.
     */
    public static class ResponseBean {

        private String status;
        private String account;
        private String face;
        private QrcodeBean qrcode;

        public String getStatus() {
            return status;
        }

        public String getAccount() {
            return account;
        }

        public String getFace() {
            return face;
        }

        public QrcodeBean getQrcode() {
            return qrcode;
        }

        /**
         * getQrcode returns null when the reply has no qrcode object, so callers must check for
         * null before reading these fields.
         */
        public static class QrcodeBean {

            private String conProKey;
            private String bankMac;
            private String factor;
            private String token;
            private String userAuth;

            public String getConProKey() {
                return conProKey;
            }

            public String getBankMac() {
                return bankMac;
            }

            public String getFactor() {
                return factor;
            }

            public String getToken() {
                return token;
            }

            public String getUserAuth() {
                return userAuth;
            }
        }
    }
}
