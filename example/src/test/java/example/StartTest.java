/*
 * Runs Start once in server mode, with standard input replaced by two console lines and both
 * output streams captured into one buffer. Each test then looks for one line that the boot, the
 * console or the portal loading prints.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start as the host runs it: a console that types one unknown command, then stop. */
class StartTest {
    private static String output;

    @BeforeAll
    static void start() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(captured, true, StandardCharsets.UTF_8);
        // One unknown command, then stop to end the server's console run so main returns.
        System.setIn(new ByteArrayInputStream("nosuchcommand\nstop\n".getBytes(StandardCharsets.UTF_8)));
        System.setOut(print);
        // Output and error share one auto-flushing stream, so lines from both land in the buffer
        // in the order they are printed.
        System.setErr(print);
        try {
            Start.main(new String[] {"server", "datapack"});
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        output = captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    void bootsTheProgramAndCallsTheWoverEntryPoint() {
        assertTrue(output.contains("Registered wover with the version checker"), output);
    }

    @Test
    void aConsoleCommandGetsTheDispatchersAnswer() {
        assertTrue(output.contains("Unknown or incomplete command"), output);
    }

    @Test
    void theSampleModsPortalIsLoadedAndIndexed() {
        // The only portal is ExampleDatagen's gate, whose frame is made of slate bricks alone,
        // hence one portal and one frame block.
        assertTrue(output.contains("Portal index: 1 portal(s), 1 frame block(s)"), output);
    }
}
