/*
 * Outgoing register message: an envelope of ver, sender, token, lable and command around a request
 * holding name, phonecode, password and invitationcode, all set once in the constructors.
 */
package cn.quavevo.faceRe.bean;

public class RegisterRequest {

    /**
     * Field names, lable included, serve as the keys when serialized, so they must not be renamed.
     */
    private int ver;
    private int sender;
    private int token;
    private String lable;
    private String command;
    private RequestBean request;

    public RegisterRequest(int ver, int sender, int token, String lable, String command, RequestBean request) {
        this.ver = ver;
        this.sender = sender;
        this.token = token;
        this.lable = lable;
        this.command = command;
        this.request = request;
    }

    public static class RequestBean {

        private String name;
        private String phonecode;
        private String password;
        private String invitationcode;

        public RequestBean(String name, String phonecode, String password, String invitationcode) {
            this.name = name;
            this.phonecode = phonecode;
            this.password = password;
            this.invitationcode = invitationcode;
        }
    }
}
