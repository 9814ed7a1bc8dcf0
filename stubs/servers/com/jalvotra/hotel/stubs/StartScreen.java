/*
 * The start: runs the payment screen under Robolectric as the app's earlier screens leave it,
 * with the booking server replacement and the payment server stand-in on 127.0.0.1, and prints
 * what the screen shows. Run it with the README's start command; the tests use its helpers.
 */
package com.jalvotra.hotel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotra.hotel.PembayaranCC2Activity;
import com.jalvotra.hotel.R;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Properties booking = booking(System.getProperty("booking", "stubs/booking.properties"));
        BookingServer bookingServer = new BookingServer();
        PaymentServer paymentServer = new PaymentServer();
        try {
            PembayaranCC2Activity activity = open(booking, bookingServer, paymentServer);
            System.out.println("title: " + activity.getSupportActionBar().getTitle());
            System.out.println("total: " + ((TextView) activity.findViewById(R.id.txttotalbayar)).getText());
            System.out.println("logo: " + logo(activity));
            System.out.println("help button shown: " + shown(activity, R.id.btncarabayar));
            System.out.println("development banner shown: " + shown(activity, R.id.txtdevelopment));
            System.out.println("form shown: " + shown(activity, R.id.scrollViewPaymentCC2));
            System.out.println("disconnect panel shown: " + shown(activity, R.id.layoutdisconnect));
            System.out.println("message: " + message());
            System.out.println("kode_booking: " + preferences().getString("kode_booking", ""));
        } finally {
            bookingServer.stop();
            paymentServer.stop();
        }
    }

    public static Properties booking(String path) throws IOException {
        Properties booking = new Properties();
        try (Reader reader = new FileReader(path)) {
            booking.load(reader);
        }
        return booking;
    }

    /** Fills BookingSetting with the booking and the servers' URLs, opens the screen and waits for registration. */
    public static PembayaranCC2Activity open(Properties booking, BookingServer bookingServer, PaymentServer paymentServer) {
        SharedPreferences.Editor editor = preferences().edit();
        for (String name : booking.stringPropertyNames()) {
            editor.putString(name, booking.getProperty(name));
        }
        editor.putString("url_service", bookingServer.url());
        editor.putString("url_payment", paymentServer.url());
        editor.commit();

        PembayaranCC2Activity activity = Robolectric.setupActivity(PembayaranCC2Activity.class);
        waitUntil(() -> shown(activity, R.id.scrollViewPaymentCC2) || shown(activity, R.id.layoutdisconnect));
        return activity;
    }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
    }

    /** The resource name of the payment logo that the screen shows. */
    public static String logo(PembayaranCC2Activity activity) {
        ImageView logo = activity.findViewById(R.id.imgpaymentlogo);
        return activity.getResources().getResourceEntryName(shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    /** The text of the message dialog that is showing, or an empty string. */
    public static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    public static boolean shown(PembayaranCC2Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper, where AsyncTask results arrive, until the condition holds or 10 s pass. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
