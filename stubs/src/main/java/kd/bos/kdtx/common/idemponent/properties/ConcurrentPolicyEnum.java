// Stand-in for the host platform (not the real API): what a repeated call does.
package kd.bos.kdtx.common.idemponent.properties;

public enum ConcurrentPolicyEnum {
    QUICK_RETURN
}
