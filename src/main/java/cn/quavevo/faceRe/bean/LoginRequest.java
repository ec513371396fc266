/*
 * Message envelope with the same version, sender, token, label and command header as FaceRegister,
 * wrapping a request that holds a phone code and a password. All values are stored exactly as
 * passed to the constructors or setters.
 */
package cn.quavevo.faceRe.bean;

public class LoginRequest {

    private int ver;
    private int sender;
    private int token;
    private String lable;
    private String command;
    private RequestBean request;

    public LoginRequest(int ver, int sender, int token, String lable, String command, RequestBean request) {
        this.ver = ver;
        this.sender = sender;
        this.token = token;
        this.lable = lable;
        this.command = command;
        this.request = request;
    }

    /**
     * Here the accessors are named getVer and setVer, matching the field, unlike getVersion in
     * FaceRegister.
     */
    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public RequestBean getRequest() {
        return request;
    }

    public void setRequest(RequestBean request) {
        this.request = request;
    }

    /**
     * The payload carries the password as plain text in a String field; nothing here transforms
     * it.
     */
    public static class RequestBean {

        private String phonecode;
        private String password;

        /**
         * Parameters are phonecode and then password, both Strings, so swapped arguments still
         * compile.
         */
        public RequestBean(String phonecode, String password) {
            this.phonecode = phonecode;
            this.password = password;
        }

        public String getPhonecode() {
            return phonecode;
        }

        public void setPhonecode(String phonecode) {
            this.phonecode = phonecode;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
