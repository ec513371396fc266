/* Stand-in for the face SDK's liveness actions (the real SDK is not served). Called members only. */
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Eye
}
