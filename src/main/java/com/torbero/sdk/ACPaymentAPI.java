package com.torbero.sdk;

import android.content.Context;
import android.content.Intent;

import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.api.APIError;
import com.torbero.sdk.internal.api.ApiResponseListener;
import com.torbero.sdk.internal.api.BaseResponse;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.model.PaymentType;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.provider.LogContract;
import com.torbero.sdk.internal.utils.SyncUtils;
import com.torbero.sdk.vault.VaultActivity;

/**
 * The SDK's entry for an app: signs in to the payments server and builds the intent that opens the
 * card vault for the signed-in merchant.
 */
public class ACPaymentAPI {

    /** The vault stores a card without charging it. */
    private static final String VAULT_AMOUNT = "0";
    /**
     * Looked up among the merchant's payment types to find the id the vault needs.
     */
    private static final String CARD_PAYMENT_TYPE_CODE = "card";

    public enum InitializationError {
        LOGIN_FAILED,
        USER_FETCH_FAILED
    }

    public interface InitializationListener {
        void onInitializationSucceeded();

        void onInitializationFailed(InitializationError initializationError, String description);
    }

    private final ACPrivateAPI api;
    private User user;

    /**
     * Needs a context that holds both string resources; the sync account is created before the API
     * client exists.
     */
    public ACPaymentAPI(Context context) {
        LogContract.setContentAuthority(context.getString(R.string.sync_account_type),
                context.getString(R.string.log_content_authority));
        SyncUtils.CreateSyncAccount(context);
        api = ACPrivateAPI.create(context);
    }

    /**
     * Signs in, then fetches the signed-in user; the listener hears the outcome on the main thread,
     * where the server's answers arrive.
     */
    public void initialize(String username, String password, final InitializationListener listener) {
        api.login(username, password, new ApiResponseListener<BaseResponse.SignIn>() {
            @Override
            public void onSuccess(BaseResponse.SignIn signIn) {
                // The user is fetched only after sign-in succeeds; the sign-in body itself is not
                // used here.
                api.fetchCurrentUser(new ApiResponseListener<User>() {
                    @Override
                    public void onSuccess(User currentUser) {
                        // Stored before the listener is told, so getVaultIntent works from inside
                        // onInitializationSucceeded.
                        user = currentUser;
                        listener.onInitializationSucceeded();
                    }

                    @Override
                    public void onFailure(APIError error) {
                        // user keeps its old value, which is null after a first failure, so
                        // getVaultIntent must not be called then.
                        listener.onInitializationFailed(InitializationError.USER_FETCH_FAILED, error.getMessage());
                    }
                });
            }

            @Override
            public void onFailure(APIError error) {
                listener.onInitializationFailed(InitializationError.LOGIN_FAILED, error.getMessage());
            }
        });
    }

    /**
     * The intent of the card vault, which stores the customer's card for the merchant of the
     * signed-in user under the given user id; call it after a successful initialize.
     */
    public Intent getVaultIntent(Context context, Customer customer, String callbackUrl, String userId) {
        // user is null until initialize succeeds; calling this earlier throws NullPointerException
        // here.
        Merchant merchant = user.getMerchant();
        PaymentType cardPaymentType = merchant.getPaymentTypeForCode(CARD_PAYMENT_TYPE_CODE);

        Intent intent = new Intent(context, VaultActivity.class);
        // Extra keys are spelled out, so the receiving activity must read exactly the same
        // strings.
        intent.putExtra("com.torbero.sdk.extra.EXTRA_VAULT_TRANSACTION_TYPE", Sale.TransactionType.toString(Sale.TransactionType.VAULT));
        intent.putExtra("com.torbero.sdk.extra.EXTRA_VAULT_AMOUNT", VAULT_AMOUNT);
        intent.putExtra("com.torbero.sdk.extra.EXTRA_VAULT_REGISTER_ID", merchant.getOnlineRegisterId());
        intent.putExtra("com.torbero.sdk.extra.EXTRA_VAULT_PAYMENT_TYPE_ID", cardPaymentType.getId());
        intent.putExtra("com.torbero.sdk.extra.EXTRA_VAULT_CALLBACK_URL", callbackUrl);
        intent.putExtra("com.torbero.sdk.extra.EXTRA_VAULT_EXTERNAL_ID", userId);
        intent.putExtra("com.torbero.sdk.extra.EXTRA_VAULT_CUSTOMER", customer);
        intent.putExtra("com.torbero.sdk.extra.EXTRA_VAULT_ACCESS_TOKEN", api.getAccessToken());
        intent.putExtra("com.torbero.sdk.extra.EXTRA_VAULT_API_KEY", api.getApiKey());
        return intent;
    }
}
