package com.ixlerel.dev380605.app968673;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): opens a screen under Robolectric, settles it, prints the texts it
 * shows and writes a screenshot; -Dtap=N taps row N first, -Dpick=N:G picks the entry of group G
 * from row N's context menu. Run by name only: mvn test -Dtest=StartApp [-Dscreen=...] [-Dtap=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audioplayer_1602823179_0985cf511d");
        String shot = System.getProperty("shot", "target/screenshot.png");
        Host host = new Host();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        Activity activity = Robolectric.buildActivity(type).setup().visible().get();
        host.settle();
        String tap = System.getProperty("tap");
        String pick = System.getProperty("pick");
        if (tap != null || pick != null) {
            // a tap on that row, or that entry of its context menu, then two seconds of what follows
            if (tap != null) {
                ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(Integer.parseInt(tap)).performClick();
            } else {
                String[] rowAndGroup = pick.split(":");
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(Integer.parseInt(rowAndGroup[0])).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getGroupId() == Integer.parseInt(rowAndGroup[1])) {
                        System.out.println("== picked: " + menu.getItem(i).getTitle());
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
            }
            host.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            host.settle();
        }

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + screen);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // a dialog in front, drawn over the screen's middle
            View window = dialog.getWindow().getDecorView();
            window.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, 440, window.getMeasuredHeight());
            System.out.println("== dialog");
            print(window);
            canvas.drawARGB(120, 0, 0, 0);
            canvas.translate(20, (800 - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + shot);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
