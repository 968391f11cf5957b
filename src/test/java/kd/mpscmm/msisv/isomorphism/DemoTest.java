/*
 * Runs the command-line runner on the demo scenario, with standard output captured as UTF-8, and
 * checks that the printed JSON contains the saved union push 51 numbered UP01.
 */
package kd.mpscmm.msisv.isomorphism;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import kd.bos.host.Runner;

import org.junit.Test;

public class DemoTest {

    @Test
    public void runnerPrintsTheSavedUnionPushWithItsId() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Runner.main(new String[]{"examples/demo.json"});
        } finally {
            // Restores the stream even when the runner throws.
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("[{\"id\":51,\"number\":\"UP01\""));
    }
}
