// Stand-in for the host platform (not the real API): the kind of a global transaction session.
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    COMBINATION
}
