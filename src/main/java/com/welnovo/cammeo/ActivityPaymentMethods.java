/*
 * Lists the user's cards and handles four actions on them through the server API: picking a
 * payment method, listing a card's users, sharing a card and adding one. Every request follows one
 * pattern through BackgroundWorker: a background runnable stores the API reply in a response
 * field, and an after runnable on the UI thread reads that field, closes the loading dialog where
 * one was shown, and branches on the reply's response string. The select flag is read once in
 * onCreate and fixes the mode. LoadCards runs at start and again when the card editor returns
 * RESULT_OK.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.CardItem;
import com.welnovo.cammeo.API.Classes.CardUser;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.GetCardProcessorCredentials;
import com.welnovo.cammeo.API.Responses.GetCardUsersResponse;
import com.welnovo.cammeo.API.Responses.GetCardsResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.CreditCardAdapter;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.welnovo.cammeo.Dialogs.DialogOK;

import java.util.ArrayList;

/**
 * The user's cards. Started with the "select" extra for the ride being ordered, a tap on cash or a
 * card writes the payment method into newServiceHolder and returns RESULT_OK. From the drawer it
 * shows a card's users, shares an owned card with a phone number and adds a card.
 */
public class ActivityPaymentMethods extends AppCompatActivity {

    private GlobalApplicationClass globalApplicationClass;
    private CreditCardAdapter cardAdapter;
    private View layoutShareCard;
    private Spinner spinnerSharePhonePrefix;
    private EditText etSharePhoneNumber;
    private CardItem shareCard;

    /**
     * One loading dialog serves the users, share and add requests; each of their after runnables
     * closes it before branching.
     */
    private DialogLoading dialogLoading = new DialogLoading();
    /**
     * Each response field is written on the worker thread and read in the matching after runnable,
     * which BackgroundWorker posts only once the request has returned.
     */
    private GetCardsResponse cardsResponse;
    private GetCardUsersResponse cardUsersResponse;
    private SimpleResponse cardShareResponse;
    private GetCardProcessorCredentials processorCredentialsResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);

        globalApplicationClass = (GlobalApplicationClass) getApplication();
        // Defaults to false when the extra is absent, which gives the drawer mode: the cash row is
        // hidden, tapping a row picks nothing, and the adapter gets true as its last argument.
        boolean select = getIntent().getBooleanExtra("select", false);

        layoutShareCard = findViewById(R.id.layoutShareCard);
        spinnerSharePhonePrefix = findViewById(R.id.spinnerSharePhonePrefix);
        etSharePhoneNumber = findViewById(R.id.etSharePhoneNumber);
        ArrayAdapter<String> prefixAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, globalApplicationClass.api.getCountryCodes(this));
        prefixAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSharePhonePrefix.setAdapter(prefixAdapter);
        // The prefix spinner starts at the position the API reports for the dial code; ShareCard
        // later joins the selected prefix with the typed number through formatPhoneNumber.
        spinnerSharePhonePrefix.setSelection(globalApplicationClass.api.getCountryDialCodePosition());

        // The adapter starts from a copy of the cards already held in userResponse, so the list is
        // filled before LoadCards answers; refill later swaps in the server's list.
        cardAdapter = new CreditCardAdapter(this, R.layout.row_credit_card, new ArrayList<>(globalApplicationClass.userResponse.cards), new CreditCardAdapter.OnButtonClicked() {
            @Override
            public void onButtonClicked(int action, CardItem record) {
                if (action == CreditCardAdapter.ACTION_USERS) {
                    ShowCardUsers(record);
                } else if (action == CreditCardAdapter.ACTION_SHARE) {
                    // The chosen card is kept until the share button is pressed, and ShareCard
                    // reads its id from this field; this branch is the only place the share panel
                    // is made visible.
                    shareCard = record;
                    layoutShareCard.setVisibility(View.VISIBLE);
                }
            }
        }, !select);
        ListView lvCards = findViewById(R.id.lvCards);
        lvCards.setAdapter(cardAdapter);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so this screen leaves with the enter and exit animations.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        View tvPaymentCash = findViewById(R.id.tvPaymentCash);
        tvPaymentCash.setVisibility(select ? View.VISIBLE : View.GONE);
        if (select) {
            tvPaymentCash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cash carries card id 0, so Pick overwrites any card id chosen earlier for
                    // this ride.
                    Pick(NewServiceHolder.PAYMENT_METHOD_CASH, 0);
                }
            });
            lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the adapter's current list, so after a refill it picks from
                    // the server's cards rather than the initial copy.
                    Pick(NewServiceHolder.PAYMENT_METHOD_CARD, cardAdapter.getItem(position).id);
                }
            });
        }

        findViewById(R.id.btnShareCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareCard();
            }
        });

        findViewById(R.id.btnAddNewCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddCard();
            }
        });

        // Runs on every creation, so the list is brought up to date with the server even when the
        // stored user holds older cards.
        LoadCards();
    }

    /**
     * Both fields go into the shared newServiceHolder before finish; the caller sees only
     * RESULT_OK and reads the choice from there. For example, tapping cash gives
     * PAYMENT_METHOD_CASH and cards_id 0.
     */
    private void Pick(String payment_method, int cards_id) {
        globalApplicationClass.newServiceHolder.payment_method = payment_method;
        globalApplicationClass.newServiceHolder.cards_id = cards_id;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Fetches the user's cards; the stored user keeps them too, so the map shows the new ones.
     */
    private void LoadCards() {
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                cardsResponse = globalApplicationClass.api.GetCards(globalApplicationClass.userResponse.user.id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Any reply other than "ok" leaves the stored cards and the list as they were and
                // shows the connection toast.
                if (cardsResponse.response.equals("ok")) {
                    globalApplicationClass.userResponse.cards = cardsResponse.cards;
                    // The whole user, with its new card list, is saved as JSON so a later start
                    // reads the same cards; the in-memory list must be replaced first because
                    // ToJSON serialises that object.
                    globalApplicationClass.localStorage.setUser(globalApplicationClass.userResponse.ToJSON().toString());
                    cardAdapter.refill(cardsResponse.cards);
                } else {
                    new Toast(ActivityPaymentMethods.this, R.string.toast_connection_error, true);
                }
            }
        }, this);
    }

    private void ShowCardUsers(final CardItem card) {
        dialogLoading.ShowDialog(this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                cardUsersResponse = globalApplicationClass.api.GetCardUsers(globalApplicationClass.userResponse.user.id, card.id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                if (cardUsersResponse.response.equals("ok")) {
                    StringBuilder users = new StringBuilder();
                    // One line per user as first name, last name, a comma and the phone: users "A
                    // B" with phone 1 and "C D" with phone 2 give the lines "A B, 1" and "C D, 2",
                    // each ending in a newline, and trim drops the final newline; no users gives
                    // an empty message.
                    for (CardUser user : cardUsersResponse.users) {
                        users.append(user.first_name).append(" ").append(user.last_name).append(", ").append(user.phone_number).append("\n");
                    }
                    new DialogOK().ShowDialog(ActivityPaymentMethods.this, card.card_brand + " " + card.card_masked_pan, users.toString().trim(), null, true);
                } else if (cardUsersResponse.response.equals("invalid-cards_id")) {
                    new Toast(ActivityPaymentMethods.this, R.string.toast_card_not_found, true);
                } else {
                    new Toast(ActivityPaymentMethods.this, R.string.toast_connection_error, true);
                }
            }
        }, this);
    }

    private void ShareCard() {
        // The card id and the formatted number are fixed on the UI thread before the worker
        // starts, so edits made while the request runs do not change what is sent.
        final int cards_id = shareCard.id;
        final String phone_number = globalApplicationClass.api.formatPhoneNumber(spinnerSharePhonePrefix.getSelectedItem().toString(), etSharePhoneNumber.getText().toString());
        dialogLoading.ShowDialog(this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                cardShareResponse = globalApplicationClass.api.CardShare(globalApplicationClass.userResponse.user.id, cards_id, phone_number);
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                // Only success clears the number and hides the panel; on each error the panel
                // stays open with the entry so the user can correct it and retry.
                if (cardShareResponse.response.equals("ok")) {
                    new Toast(ActivityPaymentMethods.this, R.string.toast_card_shared, false);
                    etSharePhoneNumber.setText("");
                    layoutShareCard.setVisibility(View.GONE);
                } else if (cardShareResponse.response.equals("invalid-phone_number")) {
                    new Toast(ActivityPaymentMethods.this, R.string.toast_card_share_invalid_phone_number, true);
                } else if (cardShareResponse.response.equals("users-same")) {
                    new Toast(ActivityPaymentMethods.this, R.string.toast_card_share_same_users, true);
                } else if (cardShareResponse.response.equals("invalid-cards_id")) {
                    new Toast(ActivityPaymentMethods.this, R.string.toast_card_not_found, true);
                } else {
                    new Toast(ActivityPaymentMethods.this, R.string.toast_connection_error, true);
                }
            }
        }, this);
    }

    /**
     * The card screen is told which processor the server uses for this user.
     */
    private void AddCard() {
        // The processor must come from the server before the card editor opens, since the editor
        // receives it as the "processor" extra; on any failure the editor is not started.
        dialogLoading.ShowDialog(this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                processorCredentialsResponse = globalApplicationClass.api.GetCardProcessorCredentials(globalApplicationClass.userResponse.user.id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                if (processorCredentialsResponse.response.equals("ok")) {
                    startActivityForResult(new Intent(ActivityPaymentMethods.this, ActivityCreditCardEdit.class)
                            .putExtra("processor", processorCredentialsResponse.processor), getResources().getInteger(R.integer.INTENT_REQUEST_CARD_ADD));
                } else {
                    new Toast(ActivityPaymentMethods.this, R.string.toast_connection_error, true);
                }
            }
        }, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cards are reloaded only for the add-card request code with RESULT_OK; a cancelled editor
        // leaves the list as it is.
        if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_CARD_ADD) && resultCode == RESULT_OK) {
            LoadCards();
        }
    }
}
