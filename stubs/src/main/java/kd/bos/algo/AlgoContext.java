// Stand-in for the host platform (not the real API): the scope of data sets; nothing to free in memory.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
