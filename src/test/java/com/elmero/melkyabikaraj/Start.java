package com.elmero.melkyabikaraj;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test: its name keeps it out of mvn test): the host's part only. It starts the office server replacement,
 * binds the app's service as Android would, launches the launcher screen, follows the screens the app opens, prints the
 * visible texts of the top screen and saves its screenshot to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        System.out.println("office server: " + srv.url());
        Activity top = demo();
        System.out.println("== " + top.getClass().getSimpleName() + " ==\n" + shown(top));
        View decor = top.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
