/*
 * Checks that NativeUpdateAccount adds an account of the given type keyed by its name. Calling it
 * again with the same name replaces the password and auth token in place. A new name adds a second
 * account.
 */
package com.garlano.ferrero.accountmanager;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerSyncTest {
    private static final String TYPE = "com.garlano.account";

    @Test
    public void addsTheAccountThenUpdatesItInPlace() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager manager = AccountManager.get(context);

        AccountManagerSync.NativeUpdateAccount(context, TYPE, "token1", "kid@example.com", "pw1");
        AccountManagerSync.NativeUpdateAccount(context, TYPE, "token2", "kid@example.com", "pw2");

        Account[] accounts = manager.getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("kid@example.com", accounts[0].name);
        assertEquals("pw2", manager.getPassword(accounts[0]));
        // The token is stored under the account type as its token type, so it is read back with
        // that same type.
        assertEquals("token2", manager.peekAuthToken(accounts[0], TYPE));

        AccountManagerSync.NativeUpdateAccount(context, TYPE, "token3", "other@example.com", "pw3");
        assertEquals(2, manager.getAccountsByType(TYPE).length);
        assertEquals("token3", manager.peekAuthToken(new Account("other@example.com", TYPE), TYPE));
    }
}
