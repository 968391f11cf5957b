// Stand-in for the host platform (not the real API): what a distributed-transaction service returns.
package kd.bos.kdtx.common.invoke;

public interface DtxResponse {
}
