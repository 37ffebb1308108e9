/*
 * Test helper that runs the backend script as a child process and talks to it through the app's
 * bound request service. start must come first: it empties the state folder, launches the script
 * with one --user flag per account, and returns only once the port accepts connections.
 * bindService then hands a Robolectric-built service's binder to ServiceHelper. request and login
 * reuse that binder, so they need the service bound and the backend running.
 */
package app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.journalism.service.RediffNewsCenterService;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts stubs/backend.py on 127.0.0.1:8701 (the port hosts.xml names) with a fresh state folder, and
 * sends requests to it through the app's request service.
 */
public final class BackendStub {

    public static Process start(String stateDir, String... users) throws Exception {
        // Wiping the folder first means each run starts with only the accounts passed here.
        deleteTree(new File(stateDir));
        List<String> command = new ArrayList<>(List.of("python3", "stubs/backend.py", "--port", "8701",
                "--state-dir", stateDir));
        for (String user : users) {
            command.add("--user");
            command.add(user);
        }
        // inheritIO sends the script's output to the test console.
        Process backend = new ProcessBuilder(command).inheritIO().start();
        // Polls up to 100 times, 100 ms apart, so about ten seconds. A successful TCP connect
        // shows the script is listening, and the socket is closed at once.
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
        // listFiles returns null for plain files and missing paths, so the recursion stops there.
        // A folder is deleted after its contents, and delete's result is ignored, so a missing
        // folder is fine.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Hands the request service's binder to ServiceHelper, as the application's bindService would. */
    public static void bindService() {
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
    }

    public static ServerResponse request(SyncAdapter.SyncType type, Bundle bundle) throws Exception {
        // The sync type's ordinal is the request code passed to the service. The result is cast,
        // so the service must return a ServerResponse.
        return (ServerResponse) ServiceHelper.getService().openSession(type.ordinal(), bundle, true);
    }

    public static void login(String email, String password) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("user_name", email);
        bundle.putString("password", password);
        // Fails the test at once if the server rejects the credentials.
        assertTrue(request(SyncAdapter.SyncType.LOGIN, bundle).success);
    }
}
