package com.obrovio.sqliteprovider.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.data.services.token.Credentials;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalConnectorTest {

    @Test
    public void storedCredentialsDecideTheOfflineLogin() {
        File db = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "internal.s3db");
        InternalConnector connector = new InternalConnector("device-key");
        connector.open(db.getPath());
        connector.initDB();

        connector.insertCredentials("User1", "Secret", "ACME");
        Credentials stored = connector.getCredentials();
        assertEquals("User1", stored.getLogin());
        assertEquals("Secret", stored.getPassword());
        assertEquals("ACME", stored.getClient());

        assertTrue(connector.login("user1", "Secret", "acme"));
        assertFalse(connector.login("User1", "secret", "ACME"));
        assertFalse(connector.login("User1", "Secret", "OTHER"));

        // Only the last user who logged in is kept.
        connector.insertCredentials("User2", "Other", "ACME");
        assertFalse(connector.login("User1", "Secret", "ACME"));
        assertTrue(connector.login("User2", "Other", "ACME"));
        connector.close();
    }
}
