/*
 * Tests the request path from the bound service binder to the backend stub. Each request passes a
 * SyncType ordinal and a Bundle to openSession. Without a session, the settings request gives
 * null. A wrong password gives an unsuccessful response, and a correct one lets the next request
 * succeed. With no active network, LOGIN fails with error code 4.
 */
package com.jallenor.android.journalism.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import app.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Requests go through the bound service and JournalistApi to the backend stub on this machine. */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestTest {

    /**
     * One stub process with a single account serves both tests.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start("target/stubs/backend-test", "ana@corp.example:secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // Each test gets a fresh Application, so the binder is handed over again.
        BackendStub.bindService();
    }

    private static Object request(SyncAdapter.SyncType type, Bundle bundle) throws Exception {
        // The type travels as its ordinal, so the number sent depends on the order of the
        // constants in SyncType.
        return ServiceHelper.getService().openSession(type.ordinal(), bundle, true);
    }

    private static Bundle login(String password) {
        Bundle bundle = new Bundle();
        bundle.putString("user_name", "ana@corp.example");
        bundle.putString("password", password);
        return bundle;
    }

    @Test
    public void signsInAndThenGetsTheUsersSettings() throws Exception {
        // A session-only request made before any login comes back as null instead of as a response
        // object.
        assertNull("not signed in: the server answers 401", request(SyncAdapter.SyncType.CONFIG_SYNC, new Bundle()));
        assertFalse(((ServerResponse) request(SyncAdapter.SyncType.LOGIN, login("wrong"))).success);

        ServerResponse signedIn = (ServerResponse) request(SyncAdapter.SyncType.LOGIN, login("secret1"));
        assertTrue(signedIn.success);
        assertNotNull("the session's cookies come back", request(SyncAdapter.SyncType.CONFIG_SYNC, new Bundle()));
    }

    @Test
    public void offlineAnswersWithoutCallingTheServer() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow connectivity manager reports that the device is
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ServerResponse offline = (ServerResponse) request(SyncAdapter.SyncType.LOGIN, login("secret1"));
        assertFalse(offline.success);
        assertEquals(4, offline.errorCode);
    }

}
