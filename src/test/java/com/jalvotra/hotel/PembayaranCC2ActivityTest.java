/*
 * Drives the credit-card payment screen under Robolectric against two HTTP servers on 127.0.0.1.
 * BookingServer registers the booking and replies with the merchant id, both client keys and a new
 * booking code. PaymentServer denies every payment until pay() is called. Each test gets fresh
 * servers and reads the booking file in setUp, then calls StartScreen.open. That writes the
 * booking and both server URLs into the BookingSetting preferences and waits for either the form
 * or the disconnect panel. The tests then check views, preferences and the forms the servers
 * received. A payment runs in order: pay fills the card and clicks pay, finish3ds reports the
 * callback page, and waitUntil runs the main looper until the reply has been handled.
 */
package com.jalvotra.hotel;

import static com.jalvotra.hotel.stubs.StartScreen.logo;
import static com.jalvotra.hotel.stubs.StartScreen.message;
import static com.jalvotra.hotel.stubs.StartScreen.preferences;
import static com.jalvotra.hotel.stubs.StartScreen.shown;
import static com.jalvotra.hotel.stubs.StartScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotra.hotel.stubs.BookingServer;
import com.jalvotra.hotel.stubs.PaymentServer;
import com.jalvotra.hotel.stubs.StartScreen;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Android framework on the JVM, so the activity, its dialogs and
 * SharedPreferences run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PembayaranCC2ActivityTest {

    /**
     * Properties that a test may change before open(); open copies every property into
     * BookingSetting, so a setProperty here changes what the screen reads.
     */
    private Properties booking;
    /**
     * Both servers bind port 0, so each test gets a free port; tearDown must stop them or their
     * sockets outlive the test.
     */
    private BookingServer bookingServer;
    private PaymentServer paymentServer;

    @Before
    public void setUp() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        booking = StartScreen.booking("stubs/booking.properties");
        bookingServer = new BookingServer();
        paymentServer = new PaymentServer();
    }

    @After
    public void tearDown() {
        bookingServer.stop();
        paymentServer.stop();
    }

    /**
     * open returns after the form or the disconnect panel shows, or after 10 s with neither, in
     * which case the later assertions fail.
     */
    private PembayaranCC2Activity open() {
        return StartScreen.open(booking, bookingServer, paymentServer);
    }

    /**
     * The CVV is fixed at "123" and the expiry spinners keep their first entries, so only the card
     * number varies; an empty number exercises the refusal path.
     */
    private static void pay(PembayaranCC2Activity activity, String cardNumber) {
        ((EditText) activity.findViewById(R.id.txtnokartu)).setText(cardNumber);
        ((EditText) activity.findViewById(R.id.txtcvv)).setText("123");
        activity.findViewById(R.id.btnbayar).performClick();
    }

    /**
     * Expects the 3-D Secure dialog to hold its WebView as the first child of the dialog's custom
     * container; another layout there makes this cast fail.
     */
    private static WebView webView(PembayaranCC2Activity activity) {
        return (WebView) ((ViewGroup) activity.dialog3ds.findViewById(R.id.custom)).getChildAt(0);
    }

    /** Plays the browser: the 3-D Secure page ends on the callback URL. */
    private void finish3ds(PembayaranCC2Activity activity) {
        // Calls the screen's WebViewClient directly with the callback URL, so no page loads but
        // the screen reacts as if the browser had reached it. It must follow pay, or token_id is
        // still empty.
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                paymentServer.url() + "token/callback/" + preferences().getString("token_id", ""));
    }

    /**
     * Returns the last form that PaymentServer received, or null if none arrived before waitUntil
     * gave up after 10 s.
     */
    private Map<String, String> paidForm(PembayaranCC2Activity activity) {
        pay(activity, "4811111111111114");
        finish3ds(activity);
        waitUntil(() -> !activity.sendServerProgress.isShowing());
        return paymentServer.lastForm;
    }

    @Test
    public void opensAndRegistersTheBooking() throws Exception {
        PembayaranCC2Activity activity = open();

        assertEquals("Pembayaran Kartu Kredit", activity.getSupportActionBar().getTitle());
        // The total is shown with thousands separators.
        assertEquals("1,500,000", ((TextView) activity.findViewById(R.id.txttotalbayar)).getText().toString());
        Spinner months = activity.findViewById(R.id.spinexpdate);
        Spinner years = activity.findViewById(R.id.spinexpyear);
        assertEquals(12, months.getCount());
        assertEquals("JAN", months.getItemAtPosition(0).toString());
        assertEquals("DES", months.getItemAtPosition(11).toString());
        assertEquals(21, years.getCount());
        assertTrue(shown(activity, R.id.txtdevelopment));
        assertEquals("visamaster", logo(activity));
        assertFalse(shown(activity, R.id.btncarabayar));
        assertTrue(shown(activity, R.id.scrollViewPaymentCC2));
        assertFalse(shown(activity, R.id.layoutdisconnect));

        // The booking code comes from BookingServer's reply. Looking it up in bookings proves that
        // the screen posted this exact form, and BookingServer accepts a form only when keyid
        // matches and dataorder names the booker, stay and room type with a positive whole total.
        String kodeBooking = preferences().getString("kode_booking", "");
        Map<String, String> posted = bookingServer.bookings.get(kodeBooking);
        assertEquals("development", posted.get("mode_transaksi"));
        assertEquals("Budi Santoso", new JSONObject(posted.get("dataorder")).getString("nama_pemesan"));
        assertEquals(BookingServer.MERCHANT_ID, preferences().getString("merchant_id", ""));
        assertEquals(BookingServer.DEV_CLIENT_KEY, preferences().getString("dev_client_key", ""));
        assertEquals(BookingServer.PROD_CLIENT_KEY, preferences().getString("prod_client_key", ""));
        // After one registration the history is a JSON array holding just this code.
        assertEquals("[\"" + kodeBooking + "\"]", preferences().getString("booking_history", ""));
    }

    @Test
    public void bniDebitShowsItsLogoAndTheHelpPopup() {
        // This payment method selects the bnidebitonline logo and is the only case here in which
        // the help button is expected.
        booking.setProperty("metodebayar", "Bni Debit Online");
        PembayaranCC2Activity activity = open();

        assertEquals("bnidebitonline", logo(activity));
        assertTrue(shown(activity, R.id.btncarabayar));
        activity.findViewById(R.id.btncarabayar).performClick();
        // The help popup is the newest dialog, so it is read from ShadowDialog rather than from
        // the activity.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.btnclose).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void payTokenisesTheCardAndOpensThe3dsForm() {
        PembayaranCC2Activity activity = open();
        pay(activity, "4811111111111114");

        String token = preferences().getString("token_id", "");
        // No mode is set here, so the booking file's development mode applies and the token must
        // be built from the development client key.
        assertTrue(token.startsWith(BookingServer.DEV_CLIENT_KEY));
        assertTrue(activity.dialog3ds.isShowing());
        assertEquals(paymentServer.url() + "token/redirect/" + token, shadowOf(webView(activity)).getLastLoadedUrl());
        Button close = activity.dialog3ds.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("Close", close.getText().toString());
        // Dismissal may be posted to the main looper, so the test waits before asserting that the
        // dialog is closed.
        close.performClick();
        waitUntil(() -> !activity.dialog3ds.isShowing());
        assertFalse(activity.dialog3ds.isShowing());
    }

    @Test
    public void callbackSendsThePaymentAndOpensTheInvoice() throws Exception {
        PembayaranCC2Activity activity = open();
        // Without pay() PaymentServer replies deny, so this call is what makes the payment
        // authorised.
        paymentServer.pay();
        Map<String, String> form = paidForm(activity);

        String kodeBooking = preferences().getString("kode_booking", "");
        // The order_id sent to the payment server must be the booking code that registration
        // saved.
        assertEquals(kodeBooking, new JSONObject(form.get("data_order")).getString("order_id"));
        assertEquals("dev", form.get("trx_type"));
        assertEquals(BookingServer.MERCHANT_ID, form.get("merchant_id"));
        assertEquals("authorize", preferences().getString("status_transaksi", ""));
        Intent invoice = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        // Building InvoiceActivity from the started intent reads the same preferences, so its
        // single TextView should show the code and the status separated by a newline.
        InvoiceActivity screen = Robolectric.buildActivity(InvoiceActivity.class, invoice).setup().get();
        TextView shows = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(kodeBooking + "\nauthorize", shows.getText().toString());
    }

    @Test
    public void goBackOpensHome() {
        PembayaranCC2Activity activity = open();
        activity.findViewById(R.id.btnkembalifailure).performClick();

        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOrUnreachableRegistrationShowsTheDisconnectPanel() {
        // An unknown keyid fails BookingServer's first check, and its reply message is expected in
        // the screen's message dialog.
        booking.setProperty("keyid", "unknown");
        PembayaranCC2Activity refused = open();
        assertTrue(shown(refused, R.id.layoutdisconnect));
        assertFalse(shown(refused, R.id.scrollViewPaymentCC2));
        assertEquals("keyid tidak dikenal", message());

        // The keyid is restored, so only reachability differs: with the server stopped the
        // connection is refused, and the exception name appears in the message.
        booking.setProperty("keyid", BookingServer.KEYID);
        bookingServer.stop();
        PembayaranCC2Activity unreachable = open();
        assertTrue(shown(unreachable, R.id.layoutdisconnect));
        assertTrue(message(), message().contains("ConnectException"));
    }

    @Test
    public void unpaidPaymentShowsTheFailurePanel() {
        PembayaranCC2Activity activity = open();
        paidForm(activity);

        assertEquals("Failed to Pay", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(activity, R.id.scrollViewPaymentCC2));
        assertTrue(shown(activity, R.id.divfailure));
        assertEquals("Pembayaran " + preferences().getString("kode_booking", "") + " tidak dilakukan",
                ((TextView) activity.findViewById(R.id.labelerror)).getText().toString());
    }

    @Test
    public void authorisationForAnotherOrderOpensNothing() {
        PembayaranCC2Activity activity = open();
        paymentServer.pay();
        pay(activity, "4811111111111114");
        finish3ds(activity);
        // waitUntil stops running the main looper once the form has arrived, and the reply is
        // handled on that looper. The booking code is therefore changed before the screen compares
        // the authorised order_id with it, so the mismatch must leave the status empty, start
        // nothing and show no failure panel.
        waitUntil(() -> paymentServer.lastForm != null);
        preferences().edit().putString("kode_booking", "BK-OTHER").commit();
        waitUntil(() -> !activity.sendServerProgress.isShowing());

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(shown(activity, R.id.divfailure));
        assertEquals("", preferences().getString("status_transaksi", ""));
    }

    @Test
    public void cardWithoutNumberShowsTheReason() {
        PembayaranCC2Activity activity = open();
        // An empty card number is refused before any token exists, so the 3-D Secure dialog is
        // never created.
        pay(activity, "");

        assertEquals("Card number is empty", ShadowToast.getTextOfLatestToast());
        assertNull(activity.dialog3ds);
    }

    @Test
    public void wrapdataSendsVoucherFieldsByItsKind() throws Exception {
        PembayaranCC2Activity activity = open();
        JSONObject plain = new JSONObject(activity.wrapdata());
        assertEquals("false", plain.getString("voucher"));
        assertFalse(plain.has("kodevoucher"));

        // Preference edits made after open still count, because wrapdata reads them when called. A
        // promo voucher sends kodevoucher but no referral fields, and a referral voucher adds
        // jmlbonusreferral.
        preferences().edit().putString("voucher", "true").putString("jenisvoucher", "promo")
                .putString("kodevoucher", "HEMAT").commit();
        JSONObject promo = new JSONObject(activity.wrapdata());
        assertEquals("HEMAT", promo.getString("kodevoucher"));
        assertFalse(promo.has("jenisbonusreferral"));

        preferences().edit().putString("jenisvoucher", "referral").commit();
        assertTrue(new JSONObject(activity.wrapdata()).has("jmlbonusreferral"));
    }

    @Test
    public void modeAndMethodPickKeysAndTypes() throws Exception {
        // Production mode is expected to hide the development banner, use the production client
        // key and send trx_type "prod"; Bni Debit Online maps to jenis_transaksi "1" and
        // payment_method "bnidebit".
        booking.setProperty("modetransaksi", "production");
        booking.setProperty("metodebayar", "Bni Debit Online");
        PembayaranCC2Activity activity = open();
        assertFalse(shown(activity, R.id.txtdevelopment));
        paymentServer.pay();
        Map<String, String> form = paidForm(activity);

        assertTrue(preferences().getString("token_id", "").startsWith(BookingServer.PROD_CLIENT_KEY));
        assertEquals("prod", form.get("trx_type"));
        JSONObject order = new JSONObject(form.get("data_order"));
        assertEquals("1", order.getString("jenis_transaksi"));
        assertEquals("bnidebit", order.getString("payment_method"));

        // Switching back through the preferences yields "0" and "creditcard", which shows that
        // wrapdataorder reads the mode and method at call time.
        preferences().edit().putString("modetransaksi", "development").putString("metodebayar", "Kartu Kredit").commit();
        order = new JSONObject(activity.wrapdataorder());
        assertEquals("0", order.getString("jenis_transaksi"));
        assertEquals("creditcard", order.getString("payment_method"));
    }
}
