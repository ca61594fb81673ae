// Start command (README "Start"), not a test: starts the gateway stand-in with one account (-Dstart.account, default
// ana@mail.test), lets Robolectric start the app from its manifest (FoboApplication, then the launcher activity),
// prints what the first screen shows and saves a picture of it as target/start.png (Robolectric's native graphics).
// Its name keeps it out of surefire's default test set; run it with
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.norrarix.fobobridge.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String account = System.getProperty("start.account", "ana@mail.test");
        try (Gateway gateway = Gateway.start(account)) {
            FoboApplication app = FoboApplication.instance;
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            TestSupport.idleUntil(() -> false, 500);
            View root = screen.getWindow().getDecorView();
            System.out.println("Gateway stand-in up with account " + account);
            System.out.println("First screen: " + screen.getClass().getSimpleName());
            print(root);
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
            app.getDatabaseHelper().close();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextInputLayout) System.out.println("  field: " + ((TextInputLayout) view).getHint());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            String hint = text.getHint() != null ? " (" + text.getHint() + ")" : "";
            if (!(shown + hint).isEmpty()) System.out.println("  " + view.getClass().getSimpleName() + ": " + shown + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
