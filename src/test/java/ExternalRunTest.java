/*
 * Launches the compiled program as a separate JVM with the argument external, inside a temporary
 * directory that holds copies of its data files. With the files present, it must process
 * bhdata/data.txt, print that the event finished, write an 800 by 600 bhdata/event.jpg with
 * coloured tracks and exit with status 0. With the data file deleted, the same launch must end
 * within 40 seconds with status 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalRunTest {
    @Test
    void externalRunSavesTheEventAndEnds(@TempDir Path dir) throws Exception {
        // Copies each file the external run reads, keeping its subfolder, since the process runs
        // with the temporary directory as its working folder.
        for (String f : new String[] {"particle.lst", "color.tbl", "bhdata/data.txt", "pics/backcms.jpg"}) {
            Files.createDirectories(dir.resolve(f).getParent());
            Files.copy(Path.of(f), dir.resolve(f));
        }
        Process run = external(dir);
        long start = System.nanoTime();
        // Reading to the end of the merged output blocks until the process closes it, so most of
        // the run passes here. The timer therefore covers it.
        String out = new String(run.getInputStream().readAllBytes());
        assertTrue(run.waitFor(20, TimeUnit.SECONDS), out);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10), "ended well within 20 s");
        assertEquals(0, run.exitValue(), out);
        assertTrue(out.contains("Event has finished"), out);
        assertFalse(out.contains("Operation timed out!"), out);

        BufferedImage image = ImageIO.read(dir.resolve("bhdata/event.jpg").toFile());
        assertEquals(800, image.getWidth());
        assertEquals(600, image.getHeight());
        int coloured = 0;
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 600; y++) {
                int rgb = image.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                // A pixel counts as coloured when its strongest and weakest channels differ by
                // more than 60. For instance (200, 50, 50) differs by 150 and counts, while (120,
                // 120, 130) differs by 10 and does not.
                if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60) coloured++;
            }
        }
        assertTrue(coloured > 100, "the event's tracks are drawn in colour");

        Files.delete(dir.resolve("bhdata/data.txt"));
        Process missing = external(dir);
        boolean ended = missing.waitFor(40, TimeUnit.SECONDS);
        // The process is killed if still alive, so a hang cannot outlast the test.
        missing.destroyForcibly();
        assertTrue(ended, "ends without its data file");
        assertEquals(1, missing.exitValue());
    }

    /**
     * The class path is made absolute because the working directory is the temporary folder;
     * Bubble3 is the main class.
     */
    static Process external(Path dir) throws Exception {
        return new ProcessBuilder("java", "-cp", new File("target/classes").getAbsolutePath(), "Bubble3", "external")
                .directory(dir.toFile()).redirectErrorStream(true).start();
    }
}
