package app;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Starts stubs/backend.py on 127.0.0.1:8701 (the port hosts.xml names) with a fresh state folder. */
public final class BackendStub {

    public static Process start(String stateDir, String... users) throws Exception {
        deleteTree(new File(stateDir));
        List<String> command = new ArrayList<>(List.of("python3", "stubs/backend.py", "--port", "8701",
                "--state-dir", stateDir));
        for (String user : users) {
            command.add("--user");
            command.add(user);
        }
        Process backend = new ProcessBuilder(command).inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 8701)) {
                return backend;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("backend stub did not start");
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
