/*
 * Uses the AppTest setup as a launcher, so the activity is already resumed and its page loaded
 * when run() starts. The start, every call line and the end are each followed by printScripts(),
 * so the output shows what each step posted. call() turns a line into a lifecycle step or into a
 * reflective call on a page object found by name.
 */
package com.telsaro.adventure;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The start: mvn -Pstart test [-Dcalls=FILE]. Launches the app under Robolectric, prints its log
 * and the scripts it posts to the page, runs the page calls from FILE (one a line:
 * "Object.method [json args]", or pause, resume, back), then pauses, stops and destroys it.
 */
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        System.out.println("== resumed: " + activity.getClass().getName() + ", page " + page.getLastLoadedUrl());
        System.out.println("== page objects: " + page.exposed);
        printScripts();
        String calls = System.getProperty("calls", "");
        // A value starting with $ is skipped just like an empty one.
        if (!calls.isEmpty() && !calls.startsWith("$")) {
            for (String line : Files.readAllLines(Paths.get(calls))) {
                // Blank lines and lines starting with # are skipped.
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("== " + line);
                    call(line.trim());
                    printScripts();
                }
            }
        }
        controller.pause().stop().destroy();
        System.out.println("== destroyed");
    }

    private void call(String line) throws Exception {
        // The three lifecycle keywords are matched before any parsing and take no arguments.
        switch (line) {
            case "pause": controller.pause(); return;
            case "resume": controller.resume(); return;
            case "back": activity.onBackPressed(); return;
        }
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        // Arguments are a JSON array after the first space; e.g. "Obj.m [3, \"a\"]" gives target
        // "Obj.m", object "Obj", method "m" and two arguments.
        JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        String[] parts = target.split("\\.");
        Object object = plugin(parts[0]);
        if (object == null) {
            System.out.println("== no object " + parts[0]);
            return;
        }
        for (Method method : object.getClass().getMethods()) {
            // The first public method with that name and argument count is invoked, so overloads
            // are told apart only by count.
            if (method.getName().equals(parts[1]) && method.getParameterCount() == args.length()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Values are converted by parameter type: int, float, double and boolean are
                    // read as such. Any other type gets the value's text, so a JSON object arrives
                    // as its JSON string, and a JSON null arrives as null.
                    values[i] = types[i] == int.class ? args.getInt(i)
                            : types[i] == float.class ? (float) args.getDouble(i)
                            : types[i] == double.class ? args.getDouble(i)
                            : types[i] == boolean.class ? args.getBoolean(i)
                            : args.isNull(i) ? null : args.get(i).toString();
                }
                Object result = method.invoke(object, values);
                System.out.println("== returned: " + result);
                return;
            }
        }
        System.out.println("== no method " + target + " taking " + args.length() + " arguments");
    }

    private void printScripts() {
        // timers the app sets (pause and resume checks) run within ten seconds
        idleFor(10_000);
        // scripts() hands over what was posted since the last call, so each print lists only new
        // scripts.
        List<String> posted = scripts();
        for (String script : posted) {
            System.out.println("== page script: " + script);
        }
    }
}
