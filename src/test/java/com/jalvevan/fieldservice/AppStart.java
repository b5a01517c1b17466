package com.jalvevan.fieldservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.FieldServiceServer;

/**
 * The start command: Robolectric hosts the app against the backend's stand-in on this machine.
 * With -Dfs.user (and -Dfs.password) it signs in through LoginActivity first, then starts
 * MainActivity, prints the texts on the screen and writes target/app-start.png. Its name keeps it
 * out of the plain test run: mvn -q test -Dtest=AppStart -Dfs.user=tecnico1 -Dfs.password=clave
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        FieldServiceServer server = AppTestSupport.startServer();
        String user = System.getProperty("fs.user");
        // Without fs.user no sign-in is tried.
        if (user != null) {
            AppTestSupport.signIn(user, System.getProperty("fs.password", ""));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = controller.get();
        // The condition never holds, so the main looper runs for the full 5 seconds and startup
        // tasks can finish.
        AppTestSupport.waitFor(() -> false, 5000);

        View screen = main.getWindow().getDecorView();
        System.out.println("---- " + main.getTitle());
        for (String text : AppTestSupport.texts(screen)) {
            System.out.println(text);
        }
        // The decor view has a size only after setup().visible() has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        // The target folder may not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath());
        // Reached only if nothing above throws; a server left running is stopped by the next
        // startServer.
        server.stop();
    }
}
