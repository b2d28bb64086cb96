/*
 * Answers AccountManager requests for the app's account type. A new-account request returns a
 * bundle whose KEY_INTENT launches AuthenticatorActivity and carries the caller's response, so
 * that activity can report back. A token request returns the account name and the fixed type, with
 * no token value. Label, credential confirmation and credential update all return null, feature
 * queries answer false, and property editing throws.
 */
package com.zaldevo.telecoms.shik.AccountSyncAdapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator for type "com.zaldevo.telecoms.shik". It stores no credentials and hands every new
 * account to AuthenticatorActivity.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    // Authentication Service context
    private final Context mContext;
    /**
     * The context is kept so addAccount can build an explicit Intent for AuthenticatorActivity
     * inside this app.
     */
    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Returns null for every token type, including unknown ones.
        return null;
    }
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        // Always answers false (no) for any feature query.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        // Editing properties is not supported
        throw new UnsupportedOperationException();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) {
        // Confirming credentials not supported.
        return null;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle loginOptions)
            throws NetworkErrorException {
        // The bundle holds only KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE. The type is the constant,
        // not account.type, and authTokenType and loginOptions are not read.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.zaldevo.telecoms.shik");

        return result;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
            String accountType, String authTokenType, String[] requiredFeatures,
            Bundle options) throws NetworkErrorException {
        // Hand the account setup over to AuthenticatorActivity.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // AuthenticatorActivity extends AccountAuthenticatorActivity, which reads this extra to
        // send its result back to the waiting AccountManager caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // A bundle carrying KEY_INTENT tells AccountManager to start this activity instead of
        // treating the bundle as a finished result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle loginOptions) {
        // Updating user credentials is not supported
        return null;
    }
}
