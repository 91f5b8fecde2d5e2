package runner;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.alibaba.fastjson.JSON;

/** Plays each scenario of src/test/resources/scenarios through the runner and compares what the user sees with its .out file. */
@RunWith(Parameterized.class)
public class ScenarioTest {
    private static final File DIR = new File("src/test/resources/scenarios");
    private final String name;

    public ScenarioTest(String name) {
        this.name = name;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> scenarios() {
        List<Object[]> names = new ArrayList<>();
        // list returns null when the folder is missing, and the sort then throws
        // NullPointerException.
        String[] files = DIR.list((dir, file) -> file.endsWith(".json"));
        // Sorted because list gives no fixed order.
        Arrays.sort(files);
        for (String file : files) {
            // Drops ".json", so "a.json" names the scenario "a".
            names.add(new Object[] {file.substring(0, file.length() - 5)});
        }
        return names;
    }

    @Test
    public void run() throws Exception {
        String scenario = new String(Files.readAllBytes(new File(DIR, name + ".json").toPath()), StandardCharsets.UTF_8);
        List<String> actual = new ArrayList<>();
        // dates of the machine's clock (e.g. "end of today") are written as {today}
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // today is read once, before the run; a run that passes midnight prints the new date,
        // which is not replaced.
        for (String line : FormRunner.run(JSON.parseObject(scenario), false)) {
            // generated UUIDs (numbers without a code rule) differ on every run; a printed stack trace differs with the caller
            actual.add(line.replaceAll("\\b[0-9a-f]{32}\\b", "<uuid>")
                    .replaceAll("\\[([\\w$./@<>-]+\\([\\w$.: ]*\\)(, )?)+\\]", "[<stack trace>]").replace(today, "{today}"));
        }
        File expected = new File(DIR, name + ".out");
        // With -Dscenario.write=true the .out file is rewritten from this run before the
        // comparison, so the test then passes.
        if (Boolean.getBoolean("scenario.write")) {
            Files.write(expected.toPath(), actual, StandardCharsets.UTF_8);
        }
        // readAllLines drops line endings, so a trailing newline or CRLF in the .out file makes no
        // difference.
        assertEquals(String.join("\n", Files.readAllLines(expected.toPath(), StandardCharsets.UTF_8)), String.join("\n", actual));
    }
}
