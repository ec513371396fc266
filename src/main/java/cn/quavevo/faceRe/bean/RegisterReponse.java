/*
 * Holds the parsed register reply: a status and an account string, each null when its key is
 * missing.
 */
package cn.quavevo.faceRe.bean;

public class RegisterReponse {

    private ResponseBean response;

    public ResponseBean getResponse() {
        return response;
    }

    public static class ResponseBean {

        private String status;
        private String account;

        public String getStatus() {
            return status;
        }

        public String getAccount() {
            return account;
        }
    }
}
