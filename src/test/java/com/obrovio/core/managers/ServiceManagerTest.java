package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.server.StandInServer;
import com.obrovio.webservice.responses.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** As the app does it: the URL service from the config, its service list, then a login on the listed service. */
    @Test
    public void servicesListComesFromTheUrlServiceAndIsUsable() throws Exception {
        StandInServer.start();
        Global.changeServiceUrl(StandInServer.getServicesUrl());

        Global.changeServices(ServiceManager.getServices());

        assertEquals("1.14.5.21", Global.BACKOFFICE_VERSION);
        assertEquals("wsURLs", Global._Services.get(0).getName());
        ServiceInfo security = null;
        for (ServiceInfo service : Global._Services) {
            if (service.getName().equals("wsSecurity")) security = service;
        }
        assertEquals(StandInServer.getServicesUrl().replace("/wsURLs.svc", "/wsSecurity.svc"), security.getUrl());
        assertEquals("IwsSecurity", security.getContract());

        SecurityToken token = ServiceManager.doLogin(new Credentials("ana", "ana-2024", "DEMO"));
        assertNotNull(token);
        assertTrue(token.getToken().length() > 0);
        assertEquals("ana", Global.getWebServiceManager().getUser(token).getLogin());
    }
}
