/*
 * Checks the decay engine in three ways: Rerun repeats a Higgs run's tracks, every channel in a
 * weighted decay table gets drawn, and a three-body decay creates all three products. Where a run
 * is needed the tests click the interface. Otherwise they call application methods by name through
 * Ui.call and change fields through Ui.set, putting back whatever they change.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class DecayTest {
    @Test
    void rerunRepeatsEveryTrackOfAHiggsRun() throws Exception {
        Ui.selectEvent(2);
        boolean leftThroughEndcap = false;
        // Runs repeat, twenty at most, until some particle's third coordinate exceeds 3 in
        // magnitude, which the test counts as leaving through an end cap.
        for (int run = 0; run < 20 && !leftThroughEndcap; run++) {
            Ui.newRun();
            // pcount holds the highest particle index, so arrays are sized count + 1 and the loops
            // include count.
            int count = (Integer) Ui.get("pcount");
            Object[] p = (Object[]) Ui.get("p");
            float[] path = new float[count + 1];
            for (int i = 0; i <= count; i++) {
                path[i] = (Float) Ui.get(p[i], "dtraveled");
                leftThroughEndcap |= Math.abs(((float[]) Ui.get(p[i], "x"))[2]) > 3;
            }
            Ui.click("bRerun");
            // Rerun must start a run at once, which only happens after a completed New Run.
            assertTrue(Ui.running());
            Ui.waitRun();
            assertEquals(count, Ui.get("pcount"));
            // A product made in flight meets the replay's pixel steps on other steps: one pixel apart at most.
            float pixel = 1 / (Float) Ui.get(Ui.get("runoptions"), "scaled") + 0.0002f;
            // With a scale of 200, for example, the tolerance is 1 / 200 + 0.0002 = 0.0052.
            for (int i = 0; i <= count; i++) {
                assertEquals(path[i], (Float) Ui.get(p[i], "dtraveled"), pixel, "path of " + Ui.get(p[i], "type"));
            }
        }
        assertTrue(leftThroughEndcap, "some run had a particle leave through an end cap");
    }

    /** The decay products chosen for a particle in many draws. */
    static Set<String> channels(String particle, String decays) throws Exception {
        Ui.start();
        int j = (Integer) Ui.call("findParticleName", particle);
        // The entry for the named particle in the particle table, whose decay table is swapped
        // below.
        Object entry = ((Object[]) Ui.get("plist"))[j];
        String kept = (String) Ui.get(entry, "candecayinto");
        Set<String> taken = new HashSet<>();
        // The finally block puts the original decay table back and empties the particle list even
        // when a draw fails.
        try {
            Ui.set(entry, "candecayinto", decays);
            // With a 5 percent channel, the chance of missing it in all 300 draws is 0.95^300,
            // about 2e-7.
            for (int draw = 0; draw < 300; draw++) {
                // Setting pcount to -1 empties the list, so each created particle lands at index
                // 0, where it is read back.
                Ui.set(null, "pcount", -1);
                Ui.call("createParticle", j, 1f, 1f, 0f, 0f);
                taken.add((String) Ui.get(Ui.particle(0), "decaysinto"));
            }
        } finally {
            Ui.set(entry, "candecayinto", kept);
            Ui.set(null, "pcount", -1);
        }
        return taken;
    }

    @Test
    void everyDecayChannelIsTaken() throws Exception {
        // Tables read as weight,product,product entries separated by semicolons; both channels
        // must appear, even the one weighted 5.
        assertEquals(Set.of("e-,e+", "jet,jet"), channels("Z0", "5,e-,e+;95,jet,jet"));
        assertEquals(Set.of("w+,w-", "Z0,Z0"), channels("Higgs", "74,w+,w-;26,Z0,Z0"));
    }

    @Test
    void everyProductOfAThreeBodyDecayIsMade() throws Exception {
        Ui.start();
        // The list is emptied first, so the pi0 sits at index 0 and its products follow from index
        // 1.
        Ui.set(null, "pcount", -1);
        Ui.call("createParticle", Ui.call("findParticleName", "pi0"), 1f, 1f, 0f, 0f);
        // Forces a three-body channel in place of whatever decay the creation drew.
        Ui.set(Ui.particle(0), "decaysinto", "gamma,e-,e+");
        Ui.call("decayParticle", 0);
        List<String> types = new ArrayList<>();
        for (int i = 1; i <= (Integer) Ui.get("pcount"); i++) types.add((String) Ui.get(Ui.particle(i), "type"));
        Ui.set(null, "pcount", -1);
        assertEquals(List.of("gamma", "e-", "e+"), types);
    }
}
