package com.torbero.sdk.internal.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.torbero.sdk.internal.provider.LogContract;

/**
 * The SDK's sync account and the log upload requests made for it. LogContract.setContentAuthority
 * must have run first.
 */
public class SyncUtils {

    /**
     * Together with the account type, this name identifies the one SDK account.
     */
    private static final String ACCOUNT_NAME = "TorbeRo";

    private SyncUtils() {
    }

    public static Account getAccount() {
        // Account equality is by name and type, so each call names the same account.
        return new Account(ACCOUNT_NAME, LogContract.getServiceAccountType());
    }

    /**
     * Adds the sync account through the SDK's authenticator; nothing happens if it exists.
     */
    public static void CreateSyncAccount(Context context) {
        // Returns false when the account already exists. The result is ignored here.
        AccountManager.get(context).addAccountExplicitly(getAccount(), null, null);
    }

    /**
     * Asks for an immediate upload of the stored log rows.
     */
    public static void TriggerRefresh() {
        Bundle extras = new Bundle();
        // MANUAL makes the sync ignore the user's sync settings and backoff. EXPEDITED starts it
        // ahead of other queued syncs.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(getAccount(), LogContract.getContentAuthority(), extras);
    }
}
