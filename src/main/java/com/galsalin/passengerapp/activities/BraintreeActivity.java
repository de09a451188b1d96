/*
 * Lets a passenger list, add, delete and choose a default among saved payment cards, using
 * Braintree or Stripe depending on FlavourConstants.paymentMethod. Each server call starts a
 * service that carries a ResultReceiver. Each receiver dismisses the shared progress dialog,
 * strips the quoted reply into JSON and passes the card array to updatePaymentMethodsList. That
 * method rebuilds the list adapter with a Cash row, and an Account row for account users, added at
 * the end. A new card is first turned into a Braintree nonce or a Stripe token by the provider
 * SDK. A successful add or make-default stores the default card in Utils and, unless the screen
 * was opened from the navigation menu, finishes with RESULT_OK.
 */
package com.galsalin.passengerapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.cardform.view.CardForm;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.AddBraintreePaymentMethodService;
import com.galsalin.passengerapp.services.AddStripeCardService;
import com.galsalin.passengerapp.services.DeleteBraintreePaymentMethodService;
import com.galsalin.passengerapp.services.DeleteStripeCardService;
import com.galsalin.passengerapp.services.GetBraintreeCustomerService;
import com.galsalin.passengerapp.services.GetBraintreeTokenService;
import com.galsalin.passengerapp.services.GetStripeCardsService;
import com.galsalin.passengerapp.services.MakeBraintreePaymentMethodDefaultService;
import com.galsalin.passengerapp.services.MakeStripeCardDefaultService;
import com.galsalin.passengerapp.utils.BraintreeCardsAdapter;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.FlavourConstants;
import com.galsalin.passengerapp.utils.PaymentCardsItem;
import com.galsalin.passengerapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the nonce listener is how Card.tokenize results reach onPaymentMethodNonceCreated,
 * but only after GetBraintreeTokenResultReceiver has registered this activity on
 * mBraintreeFragment.
 */
public class BraintreeActivity extends AppCompatActivity implements
		PaymentMethodNonceCreatedListener {

	LinearLayout linearLayout_addNewCard, linearLayout_general;
	CardForm cardForm_addCardForm;
	Button button_addNewCard, button_addCard, button_cancelAddCard,
			button_selectCard;

	/**
	 * Set only when a non-empty client token reply arrives and the fragment is created without
	 * error; until then it stays null, and onDestroy checks for that.
	 */
	BraintreeFragment mBraintreeFragment;
	GetBraintreeTokenResultReceiver getBraintreeTokenResultReceiver;
	GetBraintreeCustomerResultReceiver getBraintreeCustomerResultReceiver;
	AddBraintreePaymentMethodResultReceiver addBraintreePaymentMethodResultReceiver;
	MakeBraintreePaymentMethodDefaultResultReceiver makeBraintreePaymentMethodDefaultResultReceiver;
	DeleteBraintreePaymentMethodResultReceiver deleteBraintreePaymentMethodResultReceiver;

	GetStripeCardsResultReceiver getStripeCardsResultReceiver;
	AddStripeCardResultReceiver addStripeCardResultReceiver;
	MakeStripeCardDefaultResultReceiver makeStripeCardDefaultResultReceiver;
	DeleteStripeCardResultReceiver deleteStripeCardResultReceiver;

	RecyclerView recyclerView_cardList;
	/**
	 * Replaced with a new adapter on every list update and null until the first list is built,
	 * which is why the list tap listener checks for null.
	 */
	private BraintreeCardsAdapter adapter;
	Toolbar toolbar;

	/**
	 * One dialog field is shared by all operations. Each operation stores a new dialog here, and
	 * whichever receiver replies dismisses the one currently stored.
	 */
	ProgressDialog dlg;

	/**
	 * Copied from the form when Add is tapped with valid input, because addCard empties the form
	 * fields before it reads these values.
	 */
	String cardNumber, month, year, cvv;

	/**
	 * When true, a successful add or make-default only refreshes the list and the screen stays
	 * open; when false, goBackToMainActivity finishes it.
	 */
	public boolean isActivityOpenedFromNavigationMenu = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_braintree);

		// A missing flag counts as false, which means the screen finishes with RESULT_OK after a
		// successful add or make-default.
		isActivityOpenedFromNavigationMenu = getIntent().getExtras().getBoolean("isActivityOpenedFromNavigationMenu", false);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Each receiver's Handler is created here on the main thread, so onReceiveResult runs on
		// the UI thread and may touch views and the dialog directly.
		getBraintreeTokenResultReceiver = new GetBraintreeTokenResultReceiver(
				new Handler());
		getBraintreeCustomerResultReceiver = new GetBraintreeCustomerResultReceiver(
				new Handler());
		addBraintreePaymentMethodResultReceiver = new AddBraintreePaymentMethodResultReceiver(
				new Handler());
		makeBraintreePaymentMethodDefaultResultReceiver = new MakeBraintreePaymentMethodDefaultResultReceiver(
				new Handler());
		deleteBraintreePaymentMethodResultReceiver = new DeleteBraintreePaymentMethodResultReceiver(
				new Handler());

		getStripeCardsResultReceiver = new GetStripeCardsResultReceiver(
				new Handler());
		addStripeCardResultReceiver = new AddStripeCardResultReceiver(
				new Handler());
		makeStripeCardDefaultResultReceiver = new MakeStripeCardDefaultResultReceiver(
				new Handler());
		deleteStripeCardResultReceiver = new DeleteStripeCardResultReceiver(
				new Handler());

		linearLayout_addNewCard = (LinearLayout) findViewById(R.id.linearLayout_addNewCard);

		cardForm_addCardForm = (CardForm) findViewById(R.id.cardForm_addCardForm);
		// Number, expiry and CVV are all marked required, so isValid on Add passes only when all
		// three are filled in correctly.
		cardForm_addCardForm.cardRequired(true).expirationRequired(true)
				.cvvRequired(true).actionLabel("Select").setup(this);

		button_addNewCard = (Button) findViewById(R.id.button_addNewCard);
		button_addCard = (Button) findViewById(R.id.button_addCard);
		button_cancelAddCard = (Button) findViewById(R.id.button_cancelAddCard);

		button_selectCard = (Button) findViewById(R.id.button_selectCard);

		recyclerView_cardList = (RecyclerView) findViewById(R.id.recyclerView_cardList);

		linearLayout_general = (LinearLayout) findViewById(R.id.linearLayout_general);
		// Tapping the list sets the adapter's delete selection to -1 and redraws, which clears any
		// row marked for deletion.
		recyclerView_cardList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (adapter != null) {
					adapter.setDeleteCardIdx(-1);
					adapter.notifyDataSetChanged();
				}
			}
		});

		button_addNewCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the entry form in place of the add button; the cancel and add handlers
				// switch them back.
				button_addNewCard.setVisibility(View.GONE);
				linearLayout_addNewCard.setVisibility(View.VISIBLE);
			}
		});

		button_cancelAddCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				linearLayout_addNewCard.setVisibility(View.GONE);
				button_addNewCard.setVisibility(View.VISIBLE);
				// Cancel hides the form and empties all three fields so no card data stays in the
				// hidden form.
				cardForm_addCardForm.closeSoftKeyboard();
				cardForm_addCardForm.getCardEditText().setText("");
				cardForm_addCardForm.getExpirationDateEditText().setText("");
				cardForm_addCardForm.getCvvEditText().setText("");
			}
		});

		button_addCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cardForm_addCardForm.closeSoftKeyboard();
				if (cardForm_addCardForm.isValid()) {
					// Values are copied out before addCard runs, since addCard clears the edit
					// texts first.
					cardNumber = cardForm_addCardForm.getCardNumber();
					month = cardForm_addCardForm.getExpirationMonth();
					year = cardForm_addCardForm.getExpirationYear();
					cvv = cardForm_addCardForm.getCvv();

					linearLayout_addNewCard.setVisibility(View.GONE);
					button_addNewCard.setVisibility(View.VISIBLE);
					addCard();
				} else {
					Toast.makeText(BraintreeActivity.this,
							"Please, insert correct card details...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The payment provider is fixed to Stripe, so the Braintree branches never run
		if (FlavourConstants.paymentMethod.equals(Constants.Braintree)) {
			// The Braintree client token is requested before the customer list so that the
			// fragment can exist by the time the user adds a card.
			Intent getBraintreeTokenIntent = new Intent(this,
					GetBraintreeTokenService.class);
			getBraintreeTokenIntent.putExtra(Constants.RECEIVER,
					getBraintreeTokenResultReceiver);
			startService(getBraintreeTokenIntent);
		}

		// Shown before the list request starts; the matching list receiver dismisses it.
		dlg = new ProgressDialog(this);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setTitle("Please wait!");
		dlg.setMessage("Getting available payment methods...");
		dlg.show();

		if (FlavourConstants.paymentMethod.equals(Constants.Braintree)) {
			Intent getBraintreeCustomerIntent = new Intent(this, GetBraintreeCustomerService.class);
			getBraintreeCustomerIntent.putExtra(Constants.RECEIVER, getBraintreeCustomerResultReceiver);
			startService(getBraintreeCustomerIntent);
		} else {
			// Every service call puts its receiver under the same Constants.RECEIVER
			// extra key. The reply comes back through that receiver.
			Intent getStripeCardsIntent = new Intent(this, GetStripeCardsService.class);
			getStripeCardsIntent.putExtra(Constants.RECEIVER, getStripeCardsResultReceiver);
			startService(getStripeCardsIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up is routed to onBackPressed, so it leaves the screen the same way as the Back
				// key.
				this.onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
		// Called after Card.tokenize succeeds; the nonce goes to the add service, and its reply
		// returns to addBraintreePaymentMethodResultReceiver, which dismisses the dialog that
		// addCard opened.
		final String nonce = paymentMethodNonce.getNonce();
		Intent addBraintreePaymentMethodIntent = new Intent(this, AddBraintreePaymentMethodService.class);
		addBraintreePaymentMethodIntent.putExtra(Constants.RECEIVER, addBraintreePaymentMethodResultReceiver);
		addBraintreePaymentMethodIntent.putExtra("nonce", nonce);
		startService(addBraintreePaymentMethodIntent);
	}

	class GetBraintreeTokenResultReceiver extends ResultReceiver {
		public GetBraintreeTokenResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// This receiver does not touch the progress dialog. An empty or missing token leaves
			// mBraintreeFragment null.
			String token = resultData.getString("result");

			if (token != null && !token.equals("")) {
				// Removes only the first and last double quote, and no backslashes: a reply of
				// "abc" becomes abc.
				token = token.replaceFirst("\"", "");
				int idx = token.lastIndexOf("\"");
				token = new StringBuilder(token).replace(idx, idx + 1, "").toString();

				try {
					mBraintreeFragment = BraintreeFragment.newInstance(BraintreeActivity.this, token);
					mBraintreeFragment.addListener(BraintreeActivity.this);
				} catch (InvalidArgumentException e) {
					Toast.makeText(BraintreeActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class GetBraintreeCustomerResultReceiver extends ResultReceiver {
		public GetBraintreeCustomerResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Dismissed first, so the dialog closes on every reply, including empty or unparseable
			// ones.
			if (dlg != null)
				dlg.dismiss();
			String result = resultData.getString("result");
			// An empty reply does nothing more, so the list stays as it was.
			if (!result.equals("")) {
				JSONArray cardsJSON = null;
				try {
					// The reply is a JSON string inside quotes. For example "{\"Payload\":{}}"
					// loses its first and last quote and then every backslash, becoming
					// {"Payload":{}}. Any backslash inside a value is removed as well.
					result = result.replaceFirst("\"", "");
					int idx = result.lastIndexOf("\"");
					result = new StringBuilder(result).replace(idx, idx + 1, "").toString().replace("\\", "");

					JSONObject bodyObj = new JSONObject(result);
					// The cards are read from Payload.Customer.PaymentMethods; a missing level
					// throws and is reported by the catch below.
					cardsJSON = bodyObj.getJSONObject("Payload").getJSONObject("Customer").getJSONArray("PaymentMethods");
				} catch (Exception e) {
					// A reply that does not parse is reported; the list and the default stay as
					// they were.
					Toast.makeText(BraintreeActivity.this, "Sorry, your payment methods could not be retrieved.", Toast.LENGTH_SHORT).show();
					return;
				}
				// false: a fetched list only refreshes the screen and never finishes it.
				updatePaymentMethodsList(cardsJSON, false);
			}
		}
	}

	class AddBraintreePaymentMethodResultReceiver extends ResultReceiver {
		public AddBraintreePaymentMethodResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (dlg != null)
				dlg.dismiss();
			try {
				String result = resultData.getString("result");
				if (!result.equals("")) {
					result = result.replaceFirst("\"", "");
					int idx = result.lastIndexOf("\"");
					result = new StringBuilder(result).replace(idx, idx + 1, "").toString().replace("\\", "");

					JSONObject bodyObj = new JSONObject(result);
					JSONObject payloadObj = bodyObj.getJSONObject("Payload");
					// A false flag means the server refused the add, and its Message is shown
					// instead.
					boolean isPaymentMethodAdded = payloadObj.getBoolean("isPaymentMethodAdded");
					if (isPaymentMethodAdded) {
						JSONObject customerObj = payloadObj.getJSONObject("Customer");
						if (customerObj != null) {
							JSONArray cardsJSON = customerObj.getJSONArray("PaymentMethods");
							// An empty card array still goes to updatePaymentMethodsList, where it
							// can reset the default to Cash. A non-empty one sets the global
							// default method to the Stripe constant.
							if (cardsJSON == null || cardsJSON.length() == 0) {
								cardsJSON = new JSONArray();
							}  else {
								Utils.defaultPaymentMethod = Constants.Stripe;
							}
							// true: after a successful add the screen may finish and return
							// RESULT_OK.
							updatePaymentMethodsList(cardsJSON, true);
						}
					} else {
						Toast.makeText(BraintreeActivity.this,
								payloadObj.getString("Message"),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException je) {
				// A JSON failure here is only printed; the dialog is already dismissed and the
				// list stays as it was.
				je.printStackTrace();
			}
		}
	}

	class MakeBraintreePaymentMethodDefaultResultReceiver extends ResultReceiver {
		public MakeBraintreePaymentMethodDefaultResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (dlg != null)
				dlg.dismiss();
			try {
				String result = resultData.getString("result");
				if (!result.equals("")) {
					result = result.replaceFirst("\"", "");
					int idx = result.lastIndexOf("\"");
					result = new StringBuilder(result).replace(idx, idx + 1, "").toString().replace("\\", "");

					JSONObject bodyObj = new JSONObject(result);
					JSONObject payloadObj = bodyObj.getJSONObject("Payload");
					// The make-default reply is handled like the add reply, except that the global
					// default method is left for updatePaymentMethodsList to decide.
					boolean isPaymentMethodMadeDefault = payloadObj.getBoolean("isPaymentMethodMadeDefault");
					if (isPaymentMethodMadeDefault) {
						JSONObject customerObj = payloadObj.getJSONObject("Customer");
						if (customerObj != null) {
							JSONArray cardsJSON = customerObj.getJSONArray("PaymentMethods");
							if (cardsJSON == null || cardsJSON.length() == 0) {
								cardsJSON = new JSONArray();
							}
							// true: the new default card is stored in Utils.defaultPaymentCard,
							// and the screen may close.
							updatePaymentMethodsList(cardsJSON, true);
						}
					} else {
						Toast.makeText(BraintreeActivity.this,
								payloadObj.getString("Message"),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

	class DeleteBraintreePaymentMethodResultReceiver extends ResultReceiver {
		public DeleteBraintreePaymentMethodResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (dlg != null)
				dlg.dismiss();
			try {
				String result = resultData.getString("result");
				if (!result.equals("")) {
					result = result.replaceFirst("\"", "");
					int idx = result.lastIndexOf("\"");
					result = new StringBuilder(result).replace(idx, idx + 1, "").toString().replace("\\", "");

					JSONObject bodyObj = new JSONObject(result);
					JSONObject payloadObj = bodyObj.getJSONObject("Payload");
					// A refused delete shows the server Message and keeps the current list.
					boolean isPaymentMethodDeleted = payloadObj.getBoolean("isPaymentMethodDeleted");
					if (isPaymentMethodDeleted) {
						JSONObject customerObj = payloadObj.getJSONObject("Customer");
						if (customerObj != null) {
							JSONArray cardsJSON = customerObj.getJSONArray("PaymentMethods");
							if (cardsJSON == null || cardsJSON.length() == 0) {
								cardsJSON = new JSONArray();
							}
							// false: after a delete the user stays on this screen with the
							// refreshed list.
							updatePaymentMethodsList(cardsJSON, false);
						}
					} else {
						Toast.makeText(BraintreeActivity.this,
								payloadObj.getString("Message"),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

	/**
	 * Detach this activity as the nonce listener. The fragment exists only if a token reply was
	 * received. A progress dialog still showing goes with the screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBraintreeFragment != null)
			mBraintreeFragment.removeListener(this);
		if (dlg != null)
			dlg.dismiss();
	}

	class GetStripeCardsResultReceiver extends ResultReceiver {
		public GetStripeCardsResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (dlg != null)
				dlg.dismiss();
			String result = resultData.getString("result");
			if (!result.equals("")) {
				JSONArray cardsJSON = null;
				try {
					result = result.replaceFirst("\"", "");
					int idx = result.lastIndexOf("\"");
					result = new StringBuilder(result).replace(idx, idx + 1, "").toString().replace("\\", "");

					JSONObject bodyObj = new JSONObject(result);
					// Stripe replies carry the cards directly under Payload.CardArray, with no
					// Customer level.
					cardsJSON = bodyObj.getJSONObject("Payload").getJSONArray("CardArray");
				} catch (Exception e) {
					// A reply that does not parse is reported; the list and the default stay as
					// they were.
					Toast.makeText(BraintreeActivity.this, "Sorry, your payment methods could not be retrieved.", Toast.LENGTH_SHORT).show();
					return;
				}
				updatePaymentMethodsList(cardsJSON, false);
			}
		}
	}

	class AddStripeCardResultReceiver extends ResultReceiver {
		public AddStripeCardResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (dlg != null)
				dlg.dismiss();
			String result = resultData.getString("result");
			try {
				if (!result.equals("")) {
					result = result.replaceFirst("\"", "");
					int idx = result.lastIndexOf("\"");
					result = new StringBuilder(result).replace(idx, idx + 1, "").toString().replace("\\", "");

					JSONObject bodyObj = new JSONObject(result);
					JSONObject payloadObj = bodyObj.getJSONObject("Payload");
					boolean isPaymentMethodAdded = payloadObj.getBoolean("isPaymentMethodAdded");
					if (isPaymentMethodAdded) {
						// The updated card array comes back with the add confirmation, so no
						// separate list request is needed.
						JSONArray cardsJSON = payloadObj.getJSONArray("CardArray");
						if (cardsJSON == null || cardsJSON.length() == 0) {
							cardsJSON = new JSONArray();
						} else {
							// A non-empty array after an add sets the global default method to the
							// Stripe constant before the list is rebuilt.
							Utils.defaultPaymentMethod = Constants.Stripe;
						}
						// true: may finish the screen once the default card is stored.
						updatePaymentMethodsList(cardsJSON, true);
					} else {
						Toast.makeText(BraintreeActivity.this, payloadObj.getString("Message"), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// A reply that does not parse is reported like a refused add: the list and the
				// default stay as they were and the screen stays open.
				Toast.makeText(BraintreeActivity.this, "Sorry, the card could not be added.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class MakeStripeCardDefaultResultReceiver extends ResultReceiver {
		public MakeStripeCardDefaultResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (dlg != null)
				dlg.dismiss();
			String result = resultData.getString("result");
			if (!result.equals("")) {
				try {
					result = result.replaceFirst("\"", "");
					int idx = result.lastIndexOf("\"");
					result = new StringBuilder(result).replace(idx, idx + 1, "").toString().replace("\\", "");

					JSONObject bodyObj = new JSONObject(result);
					JSONObject payloadObj = bodyObj.getJSONObject("Payload");
					// When the server confirms, it returns the full card array, whose IsDefault
					// flags pick the new default card.
					boolean isPaymentMethodMadeDefault = payloadObj.getBoolean("isPaymentMethodMadeDefault");
					if (isPaymentMethodMadeDefault) {
						JSONArray cardsJSON = payloadObj.getJSONArray("CardArray");
						if (cardsJSON == null || cardsJSON.length() == 0) {
							cardsJSON = new JSONArray();
						}
						// true: stores the new default card and may close the screen with
						// RESULT_OK.
						updatePaymentMethodsList(cardsJSON, true);
					} else {
						Toast.makeText(BraintreeActivity.this,
								payloadObj.getString("Message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// A reply that does not parse is reported like a refused change, and the
					// screen stays open.
					Toast.makeText(BraintreeActivity.this, "Sorry, the payment method could not be made the default.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class DeleteStripeCardResultReceiver extends ResultReceiver {
		public DeleteStripeCardResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (dlg != null)
				dlg.dismiss();
			String result = resultData.getString("result");
			if (!result.equals("")) {
				try {
					result = result.replaceFirst("\"", "");
					int idx = result.lastIndexOf("\"");
					result = new StringBuilder(result).replace(idx, idx + 1, "").toString().replace("\\", "");

					JSONObject bodyObj = new JSONObject(result);
					JSONObject payloadObj = bodyObj.getJSONObject("Payload");
					boolean isPaymentMethodDeleted = payloadObj.getBoolean("isPaymentMethodDeleted");
					// On success the returned array replaces the whole list; an empty one can
					// reset the default to Cash.
					if (isPaymentMethodDeleted) {
						JSONArray cardsJSON = payloadObj.getJSONArray("CardArray");
						if (cardsJSON == null || cardsJSON.length() == 0) {
							cardsJSON = new JSONArray();
						}
						// false: the screen stays open after a delete.
						updatePaymentMethodsList(cardsJSON, false);
					} else {
						Toast.makeText(BraintreeActivity.this,
								payloadObj.getString("Message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// A reply that does not parse is reported like a refused delete: the list and
					// the default stay as they were.
					Toast.makeText(BraintreeActivity.this, "Sorry, the payment method could not be deleted.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Starts the two-step add: the card is turned into a nonce or token by the provider SDK, then
	 * the server stores it. The dialog opened here is dismissed by the add receiver or, for
	 * Stripe, by onError.
	 */
	public void addCard() {
		dlg = new ProgressDialog(this);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setTitle("Please wait!");
		dlg.setMessage("Adding a new card...");
		dlg.show();

		// The form is cleared before tokenizing; the values used below come from the fields copied
		// in the Add click handler.
		cardForm_addCardForm.getCardEditText().setText("");
		cardForm_addCardForm.getExpirationDateEditText().setText("");
		cardForm_addCardForm.getCvvEditText().setText("");

		if (FlavourConstants.paymentMethod.equals(Constants.Braintree)) {
			CardBuilder cardBuilder = new CardBuilder()
					.cardNumber(cardNumber)
					.expirationMonth(month)
					.expirationYear(year)
					.cvv(cvv);

			// The result arrives asynchronously through onPaymentMethodNonceCreated on this
			// activity.
			Card.tokenize(mBraintreeFragment, cardBuilder);
		} else {
			// The publishable key is read from string resources each time a card is added.
			String STRIPE_PUBLISHABLE_KEY = getString(R.string.stripe_publishable_key_live);
			// Month and year are parsed from the form strings into integers for the Stripe card
			// model.
			com.stripe.android.model.Card card = new com.stripe.android.model.Card(
					cardNumber, Integer.valueOf(month), Integer.valueOf(year), cvv);
			Stripe stripe = new Stripe();
			// The callback runs after the network call. Only the token id, not the card data, is
			// passed on to AddStripeCardService.
			stripe.createToken(card, STRIPE_PUBLISHABLE_KEY, new TokenCallback() {
				@Override
				public void onSuccess(Token token) {
					Intent addStripeCardIntent = new Intent(BraintreeActivity.this, AddStripeCardService.class);
					addStripeCardIntent.putExtra(Constants.RECEIVER, addStripeCardResultReceiver);
					addStripeCardIntent.putExtra("token", token.getId());
					startService(addStripeCardIntent);
				}

				@Override
				public void onError(Exception error) {
					Log.d("Stripe", error.getLocalizedMessage());
					// On failure, no service is started, so the dialog must be dismissed here or
					// it would stay up.
					if (dlg != null)
						dlg.dismiss();
					Toast.makeText(BraintreeActivity.this, "Error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Opens a progress dialog and asks the provider's service to make the identified card the
	 * default. The reply is handled by the matching make-default receiver, which dismisses the
	 * dialog.
	 */
	public void makePaymentMethodDefault(String token) {
		dlg = new ProgressDialog(this);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setTitle("Please wait!");
		dlg.setMessage("Updating the payment method...");
		dlg.show();
		if (FlavourConstants.paymentMethod.equals(Constants.Braintree)) {
			Intent makeBraintreePaymentMethodDefaultIntent = new Intent(this, MakeBraintreePaymentMethodDefaultService.class);
			makeBraintreePaymentMethodDefaultIntent.putExtra(Constants.RECEIVER, makeBraintreePaymentMethodDefaultResultReceiver);
			makeBraintreePaymentMethodDefaultIntent.putExtra("token", token);
			startService(makeBraintreePaymentMethodDefaultIntent);
		} else {
			Intent makeStripeCardDefaultIntent = new Intent(this, MakeStripeCardDefaultService.class);
			makeStripeCardDefaultIntent.putExtra(Constants.RECEIVER, makeStripeCardDefaultResultReceiver);
			makeStripeCardDefaultIntent.putExtra("token", token);
			startService(makeStripeCardDefaultIntent);
		}
	}

	/**
	 * Same pattern as makePaymentMethodDefault, but the delete receivers rebuild the list without
	 * leaving the screen.
	 */
	public void deletePaymentMethod(String token) {
		dlg = new ProgressDialog(this);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setTitle("Please wait!");
		dlg.setMessage("Deleting the payment method...");
		dlg.show();
		if (FlavourConstants.paymentMethod.equals(Constants.Braintree)) {
			Intent deleteBraintreePaymentMethodIntent = new Intent(this, DeleteBraintreePaymentMethodService.class);
			deleteBraintreePaymentMethodIntent.putExtra(Constants.RECEIVER, deleteBraintreePaymentMethodResultReceiver);
			deleteBraintreePaymentMethodIntent.putExtra("token", token);
			startService(deleteBraintreePaymentMethodIntent);
		} else {
			Intent deleteStripeCardIntent = new Intent(this, DeleteStripeCardService.class);
			deleteStripeCardIntent.putExtra(Constants.RECEIVER, deleteStripeCardResultReceiver);
			deleteStripeCardIntent.putExtra("token", token);
			startService(deleteStripeCardIntent);
		}
	}

	/**
	 * Rebuilds the whole list from a card array: provider cards first, then a Cash row, then an
	 * Account row for account users. When goBackToMainActivity is true, it passes the default card
	 * found to goBackToMainActivity.
	 */
	private void updatePaymentMethodsList(JSONArray cardsJSON, boolean goBackToMainActivity) {
		List<PaymentCardsItem> cardsList = new ArrayList<PaymentCardsItem>();
		PaymentCardsItem defaultPaymentMethodItem = null;
		// Each entry is parsed on its own; an entry missing any field throws before it is added,
		// so only that card is skipped.
		for (int i = 0; i < cardsJSON.length(); i++) {
			try {
				PaymentCardsItem paymentCardsItem = new PaymentCardsItem();
				if (FlavourConstants.paymentMethod.equals(Constants.Braintree)) {
					// Braintree entries have no brand field, so the brand is derived below from
					// the card image URL.
					paymentCardsItem.setCardId(cardsJSON.getJSONObject(i).getString("Token"));
					paymentCardsItem.setImageUrl(cardsJSON.getJSONObject(i).getString("ImageUrl"));
					paymentCardsItem.setCardNumberLast4(cardsJSON.getJSONObject(i).getString("LastFour"));
					paymentCardsItem.setMonth(cardsJSON.getJSONObject(i).getString("ExpirationMonth"));
					paymentCardsItem.setYear(cardsJSON.getJSONObject(i).getString("ExpirationYear"));
					paymentCardsItem.setDefault(cardsJSON.getJSONObject(i).getBoolean("IsDefault"));
					paymentCardsItem.setExpired(cardsJSON.getJSONObject(i).getBoolean("IsExpired"));

					// An image URL matching none of these names leaves the brand unset.
					if (paymentCardsItem.getImageUrl().contains("visa.png")) {
						paymentCardsItem.setCardBrand("VISA");
					} else if (paymentCardsItem.getImageUrl().contains("mastercard.png")) {
						paymentCardsItem.setCardBrand("MasterCard");
					} else if (paymentCardsItem.getImageUrl().contains("maestro.png")) {
						paymentCardsItem.setCardBrand("Maestro");
					} else if (paymentCardsItem.getImageUrl().contains("jcb.png")) {
						paymentCardsItem.setCardBrand("JCB");
					} else if (paymentCardsItem.getImageUrl().contains("discover.png")) {
						paymentCardsItem.setCardBrand("Discover");
					} else if (paymentCardsItem.getImageUrl().contains("american_express.png")) {
						paymentCardsItem.setCardBrand("American Express");
					}
				} else {
					// Stripe entries use the Stripe field names for id, brand, last four digits
					// and expiry, plus the IsDefault and IsExpired flags.
					paymentCardsItem.setCardId(cardsJSON.getJSONObject(i).getString("id"));
					paymentCardsItem.setCardBrand(cardsJSON.getJSONObject(i).getString("brand"));
					paymentCardsItem.setCardNumberLast4(cardsJSON.getJSONObject(i).getString("last4"));
					paymentCardsItem.setMonth(cardsJSON.getJSONObject(i).getString("exp_month"));
					paymentCardsItem.setYear(cardsJSON.getJSONObject(i).getString("exp_year"));
					paymentCardsItem.setDefault(cardsJSON.getJSONObject(i).getBoolean("IsDefault"));
					paymentCardsItem.setExpired(cardsJSON.getJSONObject(i).getBoolean("IsExpired"));
				}
				cardsList.add(paymentCardsItem);
				// If several cards are flagged default, the last one in the array wins; with none,
				// the result stays null.
				if (paymentCardsItem.isDefault()) {
					defaultPaymentMethodItem = paymentCardsItem;
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}

		// The check uses the array's length, not the number of parsed cards. With no cards, the
		// default becomes Cash unless the user is an account user whose default is already
		// Account. For example, an account user with default Account keeps Account, while a
		// non-account user gets Cash.
		if (cardsJSON.length() == 0 && (!Utils.isAccountUser || !Utils.defaultPaymentMethod.equals(Constants.Account)))
			Utils.defaultPaymentMethod = Constants.Cash;

		// The Cash row has only a brand set and is always added, even when the card array is
		// empty.
		PaymentCardsItem paymentCardsItem = new PaymentCardsItem();
		paymentCardsItem.setCardBrand(Constants.Cash);
		cardsList.add(paymentCardsItem);

		if(Utils.isAccountUser) {
			paymentCardsItem = new PaymentCardsItem();
			paymentCardsItem.setCardBrand(Constants.Account);
			cardsList.add(paymentCardsItem);
		}

		// A new adapter replaces the old one, which also resets the adapter's delete selection.
		adapter = new BraintreeCardsAdapter(BraintreeActivity.this, cardsList);
		recyclerView_cardList.setAdapter(adapter);
		recyclerView_cardList.setLayoutManager(new LinearLayoutManager(this));
		if(goBackToMainActivity) {
			goBackToMainActivity(defaultPaymentMethodItem);
		}
	}

	/**
	 * A null item leaves Utils.defaultPaymentCard unchanged, so a list with no default card keeps
	 * the previous default.
	 */
	public void goBackToMainActivity(PaymentCardsItem defaultPaymentItem) {
		if(defaultPaymentItem != null) {
			Utils.defaultPaymentCard = defaultPaymentItem;
		}
		// Only screens opened from somewhere other than the navigation menu return RESULT_OK and
		// finish; an empty Intent is sent, so the caller reads the choice from Utils.
		if(!isActivityOpenedFromNavigationMenu) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
