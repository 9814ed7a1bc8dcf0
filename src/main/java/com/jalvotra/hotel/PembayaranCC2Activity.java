/*
 * Runs a card payment for the booking whose details sit in the "BookingSetting" preferences. On
 * creation it fills the expiry spinners and, in a background task, posts the wrapdata JSON to the
 * server's getrequestkey endpoint; on success it stores merchant_id, both client keys and
 * kode_booking, then shows the payment form. doPayment configures the payment SDK, asks it for a
 * 3D Secure card token and shows the returned redirect page in a WebView dialog. When that WebView
 * finishes a "/token/callback/" page, SendTokenAsync posts the token and wrapdataorder JSON to
 * url_payment and opens InvoiceActivity or shows the failure panel. Steps pass values only through
 * the shared preferences, so doPayment needs the request-key step to have committed first.
 */
package com.jalvotra.hotel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.midtrans.sdk.corekit.callback.CardTokenCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.SdkCoreFlowBuilder;
import com.midtrans.sdk.corekit.core.TransactionRequest;
import com.midtrans.sdk.corekit.models.BillingAddress;
import com.midtrans.sdk.corekit.models.CardTokenRequest;
import com.midtrans.sdk.corekit.models.CustomerDetails;
import com.midtrans.sdk.corekit.models.ItemDetails;
import com.midtrans.sdk.corekit.models.TokenDetailsResponse;
import com.jalvotra.hotel.util.CustomSpinner;
import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PembayaranCC2Activity extends AppCompatActivity {

    final private static String DEBUG_TAG = "PembayaranCC2Activity";
    /**
     * Created and shown by setDataAndGetRequestKeys.onPreExecute and dismissed in its
     * onPostExecute.
     */
    private TransparentProgressDialog progress;
    private MessageDialog msg;

    private String mode;
    DecimalFormat formatter;
    int totalPrice;

    ActionBar actionBar;

    SharedPreferences sharedpreferences;

    /**
     * The form is set visible only after the request-key call succeeds, and hidden again on any
     * later failure.
     */
    ScrollView formpayment;
    /**
     * Failure panel; SendTokenAsync fills txterror with the server's msg and shows it when a
     * payment is not authorized.
     */
    RelativeLayout divfailure;
    Spinner spdate, spyear;
    TextView txterror;

    /**
     * Shown in MyWebViewClient.onPageFinished once the callback page loads, and dismissed in
     * SendTokenAsync.onPostExecute.
     */
    ProgressDialog sendServerProgress;
    /**
     * Holds the 3D Secure dialog built in the token callback, so the WebView client and
     * SendTokenAsync can both close it.
     */
    AlertDialog dialog3ds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pembayaran_cc2);

        init();
    }

    public void init() {
        // Every booking value on this screen is read from this preferences file, and any missing
        // key yields an empty string.
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Pembayaran "+sharedpreferences.getString("metodebayar", ""));

        // Groups thousands with the default locale's separator, e.g. 1500000 becomes "1,500,000"
        // under an English locale.
        formatter = new DecimalFormat("#,###,###");

        formpayment = findViewById(R.id.scrollViewPaymentCC2);
        divfailure = findViewById(R.id.divfailure);
        txterror = findViewById(R.id.labelerror);

        // Spinner Drop down elements
        spdate = findViewById(R.id.spinexpdate);

        // Spinner Drop down elements
        CustomSpinner[] datelist = {
                new CustomSpinner(1, "01", "JAN"),
                new CustomSpinner(2, "02", "FEB"),
                new CustomSpinner(3, "03", "MAR"),
                new CustomSpinner(4, "04", "APR"),
                new CustomSpinner(5, "05", "MEI"),
                new CustomSpinner(6, "06", "JUN"),
                new CustomSpinner(7, "07", "JUL"),
                new CustomSpinner(8, "08", "AGT"),
                new CustomSpinner(9, "09", "SEP"),
                new CustomSpinner(10, "10", "OKT"),
                new CustomSpinner(11, "11", "NOP"),
                new CustomSpinner(12, "12", "DES")
        };

        // ArrayAdapter shows each entry through its toString, while doPayment reads the entry's
        // numeric id as the expiry month.
        ArrayAdapter<CustomSpinner> adapter = new ArrayAdapter<CustomSpinner>(this,
                android.R.layout.simple_spinner_item, datelist);

        // attaching data adapter to spinner
        spdate.setAdapter(adapter);

        spyear = findViewById(R.id.spinexpyear);

        List<String> yearlist = new ArrayList<String>();
        int currYear = Calendar.getInstance().get(Calendar.YEAR);
        // Offers the current year and the next twenty, 21 entries in all; if the year is Y, the
        // list runs Y, Y+1, … Y+20.
        for (int x = currYear; x <= currYear + 20; x++) {
            yearlist.add(Integer.toString(x));
        }

        ArrayAdapter<String> yearadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, yearlist);

        // attaching data adapter to spinner
        spyear.setAdapter(yearadapter);

        TextView txttotalbayar = findViewById(R.id.txttotalbayar);
        // grandtotal must hold a plain integer string; an empty or decimal value makes parseInt
        // throw and onCreate fails.
        txttotalbayar.setText(formatter.format(Integer.parseInt(sharedpreferences.getString("grandtotal", ""))));

        wrapdata();
        // Order JSON that goes to the task as its second parameter, after the endpoint URL.
        String dataorder = wrapdata();

        // The endpoint is formed by plain string concatenation onto url_service.
        String urlGetRequestkey = sharedpreferences.getString("url_service", "") + "getrequestkey";

        msg = new MessageDialog();
        setDataAndGetRequestKeys sgr = new setDataAndGetRequestKeys();
        // Runs asynchronously, so the rest of init completes while the request is in flight.
        sgr.execute(urlGetRequestkey, dataorder);

        mode = sharedpreferences.getString("modetransaksi", "");

        // Only an exact "development" value shows the development banner.
        if (mode.equals("development")) {
            TextView txtdevelopment = findViewById(R.id.txtdevelopment);
            txtdevelopment.setVisibility(View.VISIBLE);
        }

        Log.e("beforeSettingDialog", "Here");

        Button btncarabayar = findViewById(R.id.btncarabayar);
        // Opens a guide popup from bni_popup_layout; its close button dismisses only that dialog.
        btncarabayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog DialogCustom = new Dialog(PembayaranCC2Activity.this);

                DialogCustom.setTitle("Cara Bayar BNI Debit Online");
                DialogCustom.setContentView(getLayoutInflater().inflate(R.layout.bni_popup_layout, null));
                Button btnclose = DialogCustom.findViewById(R.id.btnclose);
                btnclose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogCustom.dismiss();
                    }
                });
                DialogCustom.show();
            }
        });

        Log.e("afterSettingDialog", "Here");

        ImageView imgpaymentlogo = findViewById(R.id.imgpaymentlogo);

        // Case-insensitive match; any other method, including an empty one, gets the card logo and
        // the guide button is hidden.
        if (sharedpreferences.getString("metodebayar", "").equalsIgnoreCase("Bni Debit Online")) {
            imgpaymentlogo.setImageResource(R.drawable.bnidebitonline);
            btncarabayar.setVisibility(View.VISIBLE);
        } else {
            imgpaymentlogo.setImageResource(R.drawable.visamaster);
            btncarabayar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the order JSON sent to getrequestkey from booking values in preferences. Every value
     * is put as a string, so numbers such as grandtotal travel as strings. Voucher fields are
     * added only when voucher is exactly "true", and the referral bonus fields only when
     * jenisvoucher is also exactly "referral".
     */
    public String wrapdata() {
        Map data = new HashMap();
        data.put("nama_pemesan", sharedpreferences.getString("namapemesan", ""));
        data.put("notelp_pemesan",sharedpreferences.getString("notelppemesan", ""));
        data.put("email_pemesan",sharedpreferences.getString("emailpemesan", ""));
        data.put("tgl_checkin",sharedpreferences.getString("tgldatang", ""));
        data.put("tgl_checkout",sharedpreferences.getString("tglpergi", ""));
        data.put("metode_bayar",sharedpreferences.getString("metodebayar", ""));
        data.put("kode_jenis",sharedpreferences.getString("kode_jenis", ""));
        data.put("nama_jenis",sharedpreferences.getString("nama_jenis", ""));
        data.put("jml_room",sharedpreferences.getString("jml_room", ""));
        data.put("jml_person",sharedpreferences.getString("jmlperson", ""));
        data.put("listharga",sharedpreferences.getString("listharga", ""));
        data.put("grandtotal",sharedpreferences.getString("grandtotal", ""));

        if (sharedpreferences.getString("voucher", "").equals("true")) {
            data.put("voucher", "true");
            data.put("jenisvoucher", sharedpreferences.getString("jenisvoucher", ""));
            data.put("kodevoucher", sharedpreferences.getString("kodevoucher", ""));
            data.put("jenisdiskvoucher", sharedpreferences.getString("jenisdiskvoucher", ""));
            data.put("jmldiskvoucher", sharedpreferences.getString("jmldiskvoucher", ""));
            if (sharedpreferences.getString("jenisvoucher", "").equals("referral")) {
                data.put("jenisbonusreferral", sharedpreferences.getString("jenisbonusreferral", ""));
                data.put("jmlbonusreferral", sharedpreferences.getString("jmlbonusreferral", ""));
            }
        } else {
            // Any voucher value other than "true", an empty one included, is sent as "false" with
            // no other voucher fields.
            data.put("voucher", "false");
        }

        JSONObject json = new JSONObject(data);

        Log.d(DEBUG_TAG, "MapToJson: prepared");

        return json.toString();
    }

    /**
     * Builds the data_order JSON that SendTokenAsync posts with the card token. Address, city and
     * postcode are fixed placeholders, and apikey comes from keyid. Example: metodebayar "BNI
     * DEBIT ONLINE" matches case-insensitively and gives "bnidebit", while an empty or unknown
     * method gives "creditcard".
     */
    public String wrapdataorder() {
        Map data = new HashMap();
        String jenistransaksi;
        String payment_method;

        // Only an exact "development" gives "0"; "production", an empty value or any other mode
        // gives "1".
        if (sharedpreferences.getString("modetransaksi", "").equals("development")) {
            jenistransaksi = "0";
        } else {
            jenistransaksi = "1";
        }
        if (sharedpreferences.getString("metodebayar", "").equalsIgnoreCase("Kartu Kredit")) {
            payment_method = "creditcard";
        } else if (sharedpreferences.getString("metodebayar", "").equalsIgnoreCase("Bni Debit Online")) {
            payment_method = "bnidebit";
        } else {
            payment_method = "creditcard";
        }

        data.put("merchant_id", sharedpreferences.getString("merchant_id", ""));
        data.put("order_id", sharedpreferences.getString("kode_booking", ""));
        data.put("amount", sharedpreferences.getString("grandtotal", ""));
        data.put("nama", sharedpreferences.getString("namapemesan", ""));
        data.put("alamat", "nodata");
        data.put("kota", "nodata");
        data.put("kodepos", "00000");
        data.put("notelp", sharedpreferences.getString("notelppemesan", ""));
        data.put("email", sharedpreferences.getString("emailpemesan", ""));
        data.put("jenis_transaksi", jenistransaksi);
        data.put("payment_method", payment_method);
        data.put("commodity", "");
        data.put("apikey", sharedpreferences.getString("keyid", ""));
        data.put("listharga", sharedpreferences.getString("listharga", ""));
        data.put("kodejenis", sharedpreferences.getString("kode_jenis", ""));
        data.put("namajenis", sharedpreferences.getString("nama_jenis", ""));
        data.put("jmlroom", sharedpreferences.getString("jml_room", ""));

        JSONObject json = new JSONObject(data);

        return json.toString();
    }

    /**
     * Runs on a button press with the card form filled. It chooses the client key by mode,
     * initialises the SDK, registers a TransactionRequest for kode_booking, then requests a card
     * token asynchronously. Success stores the token and opens the 3D Secure dialog; failure and
     * error only show a toast, so the form stays available for another attempt.
     */
    public void doPayment(View view) {
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        String clintKey = "";

        // Only an exact "production" picks the production key; any other mode value, an empty one
        // included, uses dev_client_key.
        if (sharedpreferences.getString("modetransaksi", "").equals("production")) {
            clintKey = sharedpreferences.getString("prod_client_key", "");
        } else {
            clintKey = sharedpreferences.getString("dev_client_key", "");
        }

        // The SDK is rebuilt with logging on for each press, with url_payment passed as the
        // merchant base URL.
        SdkCoreFlowBuilder.init(PembayaranCC2Activity.this, clintKey, sharedpreferences.getString("url_payment", ""))
                .enableLog(true)
                .buildSDK();

        String kode_booking = sharedpreferences.getString("kode_booking", "");
        // The same grandtotal is parsed as a long here and as an int below, so a total above
        // 2147483647 gets past this line but throws further down.
        long grand_total = Long.parseLong(sharedpreferences.getString("grandtotal", ""));

        TransactionRequest transactionRequest = new TransactionRequest(kode_booking, grand_total);

        String customer_email = sharedpreferences.getString("emailpemesan", "");
        String customer_first_name = sharedpreferences.getString("namapemesan", "");
        String customer_mobile_number = sharedpreferences.getString("notelppemesan", "");

        CustomerDetails customerDetails = new CustomerDetails(
                customer_first_name, "", customer_email, customer_mobile_number);
        transactionRequest.setCustomerDetails(customerDetails);

        String item_id = sharedpreferences.getString("kode_jenis", "");
        // The single item carries the whole grandtotal as its price and jml_room as its quantity;
        // jml_room must also hold a plain integer string.
        int item_price = Integer.parseInt(sharedpreferences.getString("grandtotal", ""));
        int item_quantity = Integer.parseInt(sharedpreferences.getString("jml_room", ""));
        String item_name = sharedpreferences.getString("nama_jenis", "");

        ItemDetails itemDetails = new ItemDetails(item_id, item_price, item_quantity, item_name );
        ArrayList<ItemDetails> itemDetailsList = new ArrayList<>();
        itemDetailsList.add(itemDetails);
        transactionRequest.setItemDetails(itemDetailsList);

        String billing_first_name = sharedpreferences.getString("namapemesan", "");
        String billing_mobile_number = sharedpreferences.getString("notelppemesan", "");
        // Same fixed placeholders that wrapdataorder sends as alamat, kota and kodepos.
        String billing_address = "nodata";
        String billing_city = "nodata";
        String billing_zip = "00000";
        String billing_country = "ID";

        BillingAddress billingAddress = new BillingAddress(
                billing_first_name, "", billing_address, billing_city, billing_zip, billing_mobile_number, billing_country);

        ArrayList<BillingAddress> billingAddressArrayList = new ArrayList<>();
        billingAddressArrayList.add(billingAddress);

        transactionRequest.setBillingAddressArrayList(billingAddressArrayList);

        MidtransSDK.getInstance().setTransactionRequest(transactionRequest);

        // Month comes from the selected entry's id, so "MAR" gives "3" rather than "03"; year is
        // the four-digit string from the spinner.
        CustomSpinner tempDate = (CustomSpinner) spdate.getSelectedItem();
        Integer tempYear = Integer.parseInt((String)spyear.getSelectedItem());

        EditText txtcardno = findViewById(R.id.txtnokartu);
        EditText txtcvv = findViewById(R.id.txtcvv);

        // Build the card token request
        String cardNumber = txtcardno.getText().toString();
        String cvv = txtcvv.getText().toString();
        String expMonth = String.valueOf(tempDate.id);
        String expYear = String.valueOf(tempYear);

        CardTokenRequest cardTokenRequest = new CardTokenRequest(cardNumber, cvv, expMonth, expYear,clintKey);
        // Secure mode makes the token response carry the redirect URL that onSuccess loads; the
        // bank code and gross amount are the same for every card.
        cardTokenRequest.setSecure(true);
        cardTokenRequest.setBank("bni");
        cardTokenRequest.setGrossAmount(grand_total);

        // Indeterminate and not cancelable; each of the three callbacks cancels it before doing
        // anything else.
        final ProgressDialog loading = ProgressDialog.show(PembayaranCC2Activity.this, "", "Loading, Please Wait...", true);

        MidtransSDK.getInstance().getCardToken(cardTokenRequest, new CardTokenCallback() {
            @Override
            public void onSuccess(TokenDetailsResponse response) {
                loading.cancel();

                final String cardToken = response.getTokenId();
                Log.i("cardToken", "received");

                // SendTokenAsync reads the token from preferences rather than taking it as a
                // parameter; commit writes synchronously, so the value is stored before the
                // WebView can trigger the send.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("token_id", cardToken);
                editor.commit();

                final String redirectUrl = response.getRedirectUrl();

                // Built in code with JavaScript on; MyWebViewClient keeps navigation inside this
                // view and watches for the callback URL.
                WebView wv = new WebView(PembayaranCC2Activity.this);
                wv.setWebViewClient(new MyWebViewClient());
                WebSettings webSettings = wv.getSettings();
                webSettings.setJavaScriptEnabled(true);
                wv.loadUrl(redirectUrl);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PembayaranCC2Activity.this);
                // alert close button
                alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Stored in the field so the WebView client and SendTokenAsync can dismiss it
                // later.
                dialog3ds = alertDialog.create();
                dialog3ds.setTitle("3D Secure Form");
                dialog3ds.setView(wv);

                wv.requestFocus(View.FOCUS_DOWN);

                dialog3ds.show();

            }

            @Override
            public void onFailure(TokenDetailsResponse response, String reason) {
                loading.cancel();
                Toast.makeText(PembayaranCC2Activity.this, reason, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Throwable error) {
                loading.cancel();
                Toast.makeText(PembayaranCC2Activity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void goBack(View view) {
        // Starts HomeActivity without finishing this one, so it stays on the back stack.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Takes the endpoint URL and order JSON as parameters. It shows a non-cancelable progress
     * dialog, posts keyid, dataorder and mode_transaksi, and turns the JSON reply into stored keys
     * and a visible form, or into the disconnect layout and a message.
     */
    private class setDataAndGetRequestKeys extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONArray jlist = null;

        String strResponse = "";

        @Override
        protected void onPreExecute() {

            // Dialog Progress
            progress = new TransparentProgressDialog(PembayaranCC2Activity.this, "Mempersiapkan Form Pembayaran...",
                    R.drawable.loading);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid", "")));
                nameValuePairs.add(new BasicNameValuePair("dataorder", params[1]));
                nameValuePairs.add(new BasicNameValuePair("mode_transaksi", sharedpreferences.getString("modetransaksi", "")));

                // The reply is expected to be JSON with a status field and a msg field.
                strResponse = MyWebService.callHttpRequestGeneral(params[0], "POST", nameValuePairs);

            } catch (Exception e) {
                e.printStackTrace();
                // Turns any failure into the same status/msg shape so onPostExecute has one parse
                // path; the exception text is inserted unescaped, so a quote in it makes the
                // string unparseable and leads to the JSONException branch.
                strResponse = "{\"status\":\"exception\",\"msg\":\"" + e.toString() + "\"}";
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            // Close dialog Progress
            if (progress.isShowing()){
                progress.dismiss();
            }

            Log.d(DEBUG_TAG, "jsonString : received");

            final RelativeLayout layoutdisconnect = findViewById(R.id.layoutdisconnect);

            try {
                json = new JSONObject(jsonString);

                // On success msg holds the keys as nested JSON; getString returns the text of
                // either a nested object or a string, so both forms parse on the next line.
                if (json.getString("status").equals("success")) {
                    sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();

                    JSONObject jomsg = new JSONObject(json.getString("msg"));

                    editor.putString("merchant_id", jomsg.getString("merchant_id"));
                    editor.putString("dev_client_key", jomsg.getString("dev_client_key"));
                    editor.putString("prod_client_key", jomsg.getString("prod_client_key"));
                    editor.putString("kode_booking", jomsg.getString("kode_booking"));

                    JSONArray booking_history;
                    // booking_history is a JSON array of kode_booking strings, created on first
                    // use; each success appends one, even a code that is already present.
                    if (sharedpreferences.getString("booking_history", "").equals("")) {
                        booking_history = new JSONArray();
                    } else {
                        booking_history = new JSONArray(sharedpreferences.getString("booking_history", ""));
                    }

                    booking_history.put(jomsg.getString("kode_booking"));
                    editor.putString("booking_history", booking_history.toString());

                    // Committed before the form is shown, so doPayment finds the client keys and
                    // kode_booking already stored.
                    editor.commit();

                    formpayment.setVisibility(View.VISIBLE);

                } else {
                    // Any status other than "success" shows the disconnect layout together with
                    // the server's msg.
                    layoutdisconnect.setVisibility(View.VISIBLE);
                    if (json.getString("status").equals("exception")) {
                        msg.MessageDialog(PembayaranCC2Activity.this,
                                getResources().getString(R.string.app_name),
                                json.getString("msg"));
                    } else {
                        msg.MessageDialog(PembayaranCC2Activity.this,
                                getResources().getString(R.string.app_name),
                                json.getString("msg"));
                    }
                }

            } catch (JSONException e) {
                layoutdisconnect.setVisibility(View.VISIBLE);
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(PembayaranCC2Activity.this,
                        getResources().getString(R.string.app_name),
                        "JSONException : " + e.toString());
                e.printStackTrace();
                formpayment.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                // A null-pointer failure while handling the reply is reported to the user as being
                // unable to reach the server.
                layoutdisconnect.setVisibility(View.VISIBLE);
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                msg.MessageDialog(PembayaranCC2Activity.this,
                        getResources().getString(R.string.app_name),
                        "Tidak bisa terhubung ke server");
                e.printStackTrace();
                formpayment.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps every link inside the 3D Secure WebView and starts the payment post once the callback
     * page has finished loading.
     */
    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.i("urltokencallback", url);

            // Matched by substring, so each finished page whose URL contains this path starts a
            // separate send.
            if (url.contains("/token/callback/")) {
                SendTokenAsync sta = new SendTokenAsync();
                sta.execute();

                dialog3ds.dismiss();

                // onPostExecute of the task started above runs on the main thread after this
                // method returns, so this field is always set before that code reads it.
                sendServerProgress = ProgressDialog.show(PembayaranCC2Activity.this, "", "Sending Data to Server. Please Wait...", true);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Posts the stored token_id, grandtotal, wrapdataorder JSON, trx_type and merchant_id as a
     * form to url_payment. It returns the response body, or "" after an encoding or I/O failure.
     * onPostExecute treats only status "authorize" with a matching order_id as paid.
     */
    private class SendTokenAsync extends AsyncTask<String, Void, String> {
        JSONObject json, obj;

        @Override
        protected String doInBackground(String... params) {
            String url_payment = sharedpreferences.getString("url_payment", "");
            String data_order = wrapdataorder();

            Log.d("DATA ORDER: ", "prepared");

            String trx_type;
            // Only an exact "development" gives "dev"; every other mode value is sent as "prod".
            if (sharedpreferences.getString("modetransaksi", "").equals("development")) {
                trx_type = "dev";
            } else {
                trx_type = "prod";
            }

            HttpClient httpClient = new DefaultHttpClient();

            HttpPost htppost = new HttpPost(url_payment);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            try {
                // The token is URL-encoded here and encoded again by the form entity, so after the
                // server decodes the form once a "+" in the token arrives as "%2B".
                nameValuePairs.add(new BasicNameValuePair("token_id", URLEncoder.encode(sharedpreferences.getString("token_id",""), "UTF-8")));
                nameValuePairs.add(new BasicNameValuePair("price", sharedpreferences.getString("grandtotal","")));
                nameValuePairs.add(new BasicNameValuePair("data_order", data_order));
                nameValuePairs.add(new BasicNameValuePair("trx_type", trx_type));
                nameValuePairs.add(new BasicNameValuePair("merchant_id", sharedpreferences.getString("merchant_id", "")));
                nameValuePairs.add(new BasicNameValuePair("tipe", "mobile"));

                htppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(htppost);

                String response_string = EntityUtils.toString(response.getEntity());
                Log.d("VtLog-trx-result: ", "received");

                return response_string;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An empty result makes the JSONObject constructor throw, which lands in the catch
            // branch with json still null.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // close before redirect to other activity

            if (dialog3ds != null) {
                dialog3ds.dismiss();
            }

            if (sendServerProgress.isShowing()) {
                sendServerProgress.dismiss();
            }

            try {
                if (sendServerProgress.isShowing()) {
                    sendServerProgress.dismiss();
                }

                json = new JSONObject(result);

                // Only "authorize" counts as success; the nested msg must carry an order_id equal
                // to the stored kode_booking.
                if (json.getString("status").equals("authorize")) {
                    obj = new JSONObject(json.getString("msg"));

                    // With a different order_id nothing further happens: the dialogs are closed
                    // but no invoice opens and no failure panel is shown.
                    if (obj.getString("order_id").equals(sharedpreferences.getString("kode_booking",""))) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        // The status string, "authorize" here, is saved under status_transaksi
                        // before InvoiceActivity is started.
                        editor.putString("status_transaksi", json.getString("status"));
                        editor.commit();

                        Intent gotoinvoice = new Intent(PembayaranCC2Activity.this, InvoiceActivity.class);

                        startActivity(gotoinvoice);
                    }
                } else {
                    // Any other status hides the form and shows the server's msg in the failure
                    // panel.
                    Toast.makeText(PembayaranCC2Activity.this, "Failed to Pay", Toast.LENGTH_SHORT).show();

                    formpayment.setVisibility(View.GONE);

                    txterror.setText(json.getString("msg"));
                    divfailure.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                if (sendServerProgress.isShowing()) {
                    sendServerProgress.dismiss();
                }

                // Reached on parse failures and on a missing status, msg or order_id field; the
                // failure panel is shown either way.
                Toast.makeText(PembayaranCC2Activity.this, "Failed to Pay", Toast.LENGTH_SHORT).show();

                formpayment.setVisibility(View.GONE);

                // json stays null when the response could not be parsed
                if (json != null) {
                    try {
                        txterror.setText(json.getString("msg"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                divfailure.setVisibility(View.VISIBLE);
            }
        }
    }
}
