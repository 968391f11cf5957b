// Stand-in for the host platform (not the real API): a distributed-transaction try could not be made.
package kd.bos.kdtx.common.exception;

public class TCCTryException extends Exception {
    private static final long serialVersionUID = 1L;

    public TCCTryException(String message) {
        super(message);
    }
}
