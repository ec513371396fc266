/*
 * Holds a parsed reply whose data object carries an integer errCode; getData is null when data is
 * absent, and errCode stays 0 when its key is missing.
 */
package cn.quavevo.faceRe.bean;

public class RegisterResponseBody {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int errCode;

        public int getErrCode() {
            return errCode;
        }
    }
}
