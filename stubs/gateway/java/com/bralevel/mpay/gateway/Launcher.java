// Stand-in for the payment gateway, e-voucher and device-registration servers, which can't be had
// here. This is the start: it does the device's part and no more. It starts the stand-in server on
// 127.0.0.1, points AppUtils' three addresses at it, launches the launcher activity (MainActivity)
// under Robolectric, saves the screen as target/screen-login.png and prints the texts it shows.
//
// Run from the project's folder (robolectric.properties names target/resources.ap_), in two steps
// because exec.args given on the command line would also replace the pom's own exec arguments:
//   mvn -B -q test-compile && mvn -B -q exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
//     -Dexec.args="-cp %classpath:target/monitor/classes.jar com.bralevel.mpay.gateway.Launcher"
// With a phone number and a PIN after the class name it also types them on the login screen,
// presses Login and shows the screen that follows as target/screen-next.png.
// -Dgateway.verbose=true (before -cp) prints each request the stand-in answers.
package com.bralevel.mpay.gateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevel.mpay.MainActivity;
import com.bralevel.mpay.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

public class Launcher {

    public static void main(String[] args) {
        // The screen runs in Robolectric's own class loader: the arguments go over as properties.
        if (args.length >= 2) {
            System.setProperty("launcher.phone", args[0]);
            System.setProperty("launcher.pin", args[1]);
        }
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    /** The device: one run of the app, not a test (surefire runs classes named *Test and the like). */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public static class Screen {

        @Test
        public void start() throws Exception {
            GatewayServer server = new GatewayServer().start().pointApp();
            // The device can play the app's sounds (the jingle the tab screen plays).
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
            try {
                System.out.println("Gateway stand-in: " + server.gatewayUrl() + ", " + server.voucherUrl()
                        + ", " + server.registerUrl());
                Activity login = Robolectric.buildActivity(MainActivity.class).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                show(login, "login");

                String phone = System.getProperty("launcher.phone"), pin = System.getProperty("launcher.pin");
                if (phone != null) {
                    ((EditText) login.findViewById(R.id.LogPhoneNumber)).setText(phone);
                    ((EditText) login.findViewById(R.id.LogPin)).setText(pin);
                    login.findViewById(R.id.Blogin).performClick();
                    Intent next = awaitNextActivity(login);
                    if (next == null) {
                        System.out.println("No new screen; the login screen still shows.");
                        show(login, "next");
                    } else {
                        Activity a = Robolectric.buildActivity(
                                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                                .setup().get();
                        shadowOf(Looper.getMainLooper()).idle();
                        show(a, "next");
                    }
                }
            } finally {
                server.stop();
            }
        }

        /** Lets the login request run (on its background thread) until a screen opens or a dialog shows. */
        private static Intent awaitNextActivity(Activity activity) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) return next;
                Dialog d = ShadowDialog.getLatestDialog();
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return null;
                Thread.sleep(50);
            }
            return null;
        }

        /** Saves the activity's window as target/screen-NAME.png and prints the texts it shows. */
        private static void show(Activity activity, String name) throws Exception {
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, dm.widthPixels, dm.heightPixels);
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", "screen-" + name + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + activity.getClass().getSimpleName() + " saved as " + png.getPath()
                    + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "); it shows:");
            printTexts(root);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("  and a dialog:");
                printTexts(d.getWindow().getDecorView());
            }
        }

        /** Prints the texts (or hints) of the views on screen, skipping pages scrolled out of sight. */
        private static void printTexts(View v) {
            if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                String kind = v.getClass().getSimpleName();
                if (t.getText().length() > 0) {
                    System.out.println("  " + kind + ": " + t.getText());
                } else if (t.getHint() != null && t.getHint().length() > 0) {
                    System.out.println("  " + kind + " (hint): " + t.getHint());
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
            }
        }
    }
}
