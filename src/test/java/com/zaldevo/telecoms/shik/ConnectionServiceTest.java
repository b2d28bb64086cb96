/*
 * Resolves the ConnectionService bind intent against the app's manifest, checks that it names
 * ShikConnectionService guarded by BIND_TELECOM_CONNECTION_SERVICE, then creates the service.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telecom.ConnectionService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 15: the telecom system finds and binds the app's connection service. */
public class ConnectionServiceTest extends AppTest {
    @Test
    public void telecomSystemBindsTheConnectionService() {
        Intent bind = new Intent(ConnectionService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(bind, 0);
        assertEquals(ShikConnectionService.class.getName(), found.serviceInfo.name);
        assertEquals(android.Manifest.permission.BIND_TELECOM_CONNECTION_SERVICE, found.serviceInfo.permission);
        // A non-null binder from onBind is what lets the telecom system connect to the service.
        assertNotNull(Robolectric.buildService(ShikConnectionService.class, bind).create().get().onBind(bind));
    }
}
