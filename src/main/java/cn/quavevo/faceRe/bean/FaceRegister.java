/*
 * Message envelope whose header holds version, sender and token integers plus label and command
 * strings, wrapping a request that holds an account and a face string. It has the same header
 * shape as LoginRequest and the RegisterRequest built in RegisterActivity; only the nested request
 * differs.
 */
package cn.quavevo.faceRe.bean;

public class FaceRegister {

    private int ver;
    private int sender;
    private int token;
    private String lable;
    private String command;
    private RequestBean request;

    public FaceRegister(int ver, int sender, int token, String lable, String command, RequestBean request) {
        this.ver = ver;
        this.sender = sender;
        this.token = token;
        this.lable = lable;
        this.command = command;
        this.request = request;
    }

    /**
     * The accessor is named getVersion while the field is ver, so a field-based mapper such as
     * Gson writes the key "ver", not "version".
     */
    public int getVersion() {
        return ver;
    }

    public void setVersion(int ver) {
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
     * The payload holds only an account and a face value, both stored as given.
     */
    public static class RequestBean {

        private String account;
        private String face;

        public RequestBean(String account, String face) {
            this.account = account;
            this.face = face;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getFace() {
            return face;
        }

        public void setFace(String face) {
            this.face = face;
        }
    }
}
