/*
 * Finishes account creation without showing a screen. It adds the fixed account "ECT" with no
 * password, turns on automatic contacts sync for it, and hands a bundle with the name, type and a
 * fixed token string back to the response that Authenticator.addAccount attached.
 */
package com.zaldevo.telecoms.shik.AccountSyncAdapter;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    private AccountManager mAccountManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(AuthenticatorActivity.class.getSimpleName());
        Intent res = new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME,"ECT");
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE,"com.zaldevo.telecoms.shik");
        res.putExtra(AccountManager.KEY_AUTHTOKEN,"12345");
        final Account account = new Account( "ECT", "com.zaldevo.telecoms.shik");
        mAccountManager = AccountManager.get(this);
        // Adds nothing if the account already exists; the boolean result is ignored, so the flow
        // still reports success.
        mAccountManager.addAccountExplicitly(account, null, null);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        // Must come before finish(), which passes this bundle to the waiting response.
        setAccountAuthenticatorResult(res.getExtras());
        setResult(RESULT_OK, res);
        finish();
    }



}
