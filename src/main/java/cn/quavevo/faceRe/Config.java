/*
 * Holds app-wide settings and user data as mutable static fields shared by the activities: licence
 * and API keys, the group, the registration fields that FaceDetectExpActivity packs into its
 * request, the model type chosen in ChooseActivity, and the broker and register addresses read
 * once when the class loads.
 */
package cn.quavevo.faceRe;

public class Config {
    /* 授权信息【必填】 */
    public static String licenseID = "FaceRegister-face-android"; // 请替换成您从百度官网上申请的授权id，并严格保证appId和你的申请包名appId一致。
    public static String licenseFileName = "idl-license.face-android";//上一步下载到的序列号

    public static  String apiKey= "替换为你的apiKey(ak)";//注意双引号
    public static  String secretKey= "替换为你的secretKey(sk)";//注意双引号

    public static  String groupID= "替换为你的人脸组groupID";//注意双引号
    /**
     * Stays null until assigned elsewhere, and is sent only for employees (uType 0).
     */
    public  static  String userID;

    // MODEL_TYPE = 0 缺省为本地模型 MODEL_TYPE = 1 为云端模型，可同时兼容（本地活体，在线识别的人脸场景）
    public static int MODEL_TYPE;

    public static String invitedCode = "";
    public static String uName = "";
    public static String uTel = "";
    public static int    uType = 0;//0,员工； 1，游客
    public static String exprTime = "";
    public static String image = "";

    // 服务器地址：启动前可用系统属性 faceRe.mqHost / faceRe.registerUrl 指向本机
    public static String mqHost = System.getProperty("faceRe.mqHost", "203.0.113.10");
    public static String registerUrl = System.getProperty("faceRe.registerUrl", "https://203.0.113.10/");
}
