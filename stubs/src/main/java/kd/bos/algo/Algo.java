// Stand-in for the host platform (not the real API): the data-set engine's entry point.
package kd.bos.algo;

public class Algo {
    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
