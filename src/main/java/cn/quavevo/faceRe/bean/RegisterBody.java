/*
 * Request body for registering a person: a code, the person's data, a time and a sign. All are
 * fixed at construction and have no getters, so they are read only when the object is serialized.
 */
package cn.quavevo.faceRe.bean;

/**
 * 网络注册请求 pad/phone 的请求体
 */
public class RegisterBody {

    /**
     * When serialized, the field names become the JSON keys, so renaming a field changes the wire
     * format.
     */
    private int code;
    private DataBean data;
    private String time;
    private String sign;

    public RegisterBody(int code, DataBean data, String time, String sign) {
        this.code = code;
        this.data = data;
        this.time = time;
        this.sign = sign;
    }

    public static class DataBean {

        private int type;          // 0 员工，1 游客
        private String name;
        private String phone;
        private String employeeNo; // 员工编号，游客为空
        private String exprTime;   // 有效期 yyyyMMddHHmmss
        private String image;
        private String imageType;
        private String invitationCode;

        /**
         * Stores every argument unchecked; exprTime must already be 14 digits to match the format
         * noted on its field.
         */
        public DataBean(int type, String name, String phone, String employeeNo, String exprTime, String image,
                        String imageType, String invitationCode) {
            this.type = type;
            this.name = name;
            this.phone = phone;
            this.employeeNo = employeeNo;
            this.exprTime = exprTime;
            this.image = image;
            this.imageType = imageType;
            this.invitationCode = invitationCode;
        }
    }
}
