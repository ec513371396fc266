/*
 * Holds the parsed reply to a face upload; only the status text inside the response object is
 * exposed.
 */
package cn.quavevo.faceRe.bean;

public class FaceResponse {

    private ResponseBean response;

    public ResponseBean getResponse() {
        return response;
    }

    public static class ResponseBean {

        private String status;

        public String getStatus() {
            return status;
        }
    }
}
