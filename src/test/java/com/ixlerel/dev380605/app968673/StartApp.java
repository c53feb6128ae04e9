/*
 * Opens a screen chosen by the screen property, by default the first player screen, under
 * Robolectric with native graphics. It replays comma-separated steps of the form verb:arg[:arg]
 * against it. After each step it settles, prints the player service's state, now-playing text,
 * streaming flag and any toast, then resets toasts. It then lays the window out at 480×800 and
 * prints every visible non-empty text. It draws the window and any dialog still showing into a
 * bitmap, and writes it as PNG to the shot path.
 */
package com.ixlerel.dev380605.app968673;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.provider.MediaStore;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start command (README): opens a screen under Robolectric, settles it, prints the texts it
 * shows and writes a screenshot; -Dsteps=... acts on it first (README). Run by name only:
 * mvn test -Dtest=StartApp [-Dscreen=...] [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audioplayer_1602823179_0985cf511d");
        // A relative path from the working directory; its folder must already exist for the final
        // write.
        String shot = System.getProperty("shot", "target/screenshot.png");
        Host host = new Host();
        // the user has let the app write to shared storage (ringtone copies)
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup().visible();
        Activity activity = controller.get();
        host.settle();
        String steps = System.getProperty("steps", "");
        // An empty steps property splits into one empty string, which is skipped, so no step runs.
        for (String step : steps.split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            // arg[0] is the verb and the rest its arguments, e.g. pick:3:6 selects group 6 from
            // row 3's menu; commas and colons therefore cannot appear inside an argument, such as
            // the text given to write.
            String[] arg = step.split(":");
            if (arg[0].equals("tap")) {
                row(activity, arg[1]).performClick();
            } else if (arg[0].equals("pick")) {
                // that entry of the row's context menu
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row(activity, arg[1]).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    // Every entry whose group equals arg[2] is selected, each printed before it
                    // runs.
                    if (menu.getItem(i).getGroupId() == Integer.parseInt(arg[2])) {
                        System.out.println("== picked: " + menu.getItem(i).getTitle());
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
            } else if (arg[0].equals("click")) {
                // click and menu take an id resource name, turned into a number by id below.
                activity.findViewById(id(arg[1])).performClick();
            } else if (arg[0].equals("menu")) {
                shadowOf(activity).clickMenuItem(id(arg[1]));
            } else if (arg[0].equals("wait")) {
                // wait:S advances the main looper's clock by S seconds so delayed work can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg[1])));
            } else if (arg[0].equals("reopen")) {
                // the screen closed and opened anew, its services kept
                controller.pause().stop().destroy();
                host.settle();
                // The old controller is replaced, so later steps and the screenshot act on the new
                // activity.
                controller = Robolectric.buildActivity(type).setup().visible();
                activity = controller.get();
            } else if (arg[0].equals("forget")) {
                // row N's downloaded file deleted behind the app's back
                AudioService player = host.service(AudioService.class.getName());
                AudioCacheService cache = host.service(AudioCacheService.class.getName());
                System.out.println("== deleted: " + new File(cache.getFilePath(player.getPlaylist().getUri(Integer.parseInt(arg[1])))).delete());
            } else if (arg[0].equals("write")) {
                // one of the app's files written over, as damage would
                Files.write(activity.getFileStreamPath(arg[1]).toPath(), arg[2].getBytes(StandardCharsets.UTF_8));
            } else if (arg[0].equals("sounds")) {
                // Lists the display name of every external audio media row, such as ringtone
                // copies the app has written.
                try (Cursor sounds = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                    while (sounds != null && sounds.moveToNext()) {
                        System.out.println("== sound: " + sounds.getString(sounds.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                    }
                }
            }
            host.settle();
            // Read after settling, so the printed line reflects the step's finished result.
            AudioService player = host.service(AudioService.class.getName());
            System.out.println("== " + step + ": " + player.getState() + " " + player.getNowPlayingText()
                    + (player.isStreaming() ? ", streaming" : "") + (ShadowToast.getLatestToast() != null ? ", toast: " + ShadowToast.getTextOfLatestToast() : ""));
            // Cleared so the next step's line reports only toasts it caused.
            ShadowToast.reset();
        }
        // The extra two seconds run only when at least one step was given.
        if (!steps.isEmpty()) {
            // two seconds of what follows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            host.settle();
        }

        View root = activity.getWindow().getDecorView();
        // A fixed 480×800 layout keeps the screenshot's size independent of the emulated display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + screen);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, hence the isShowing check.
        if (dialog != null && dialog.isShowing()) {
            // a dialog in front, drawn over the screen's middle
            View window = dialog.getWindow().getDecorView();
            // 440 wide leaves 20 px on each side of 480; the height is whatever the content needs,
            // at most 760.
            window.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, 440, window.getMeasuredHeight());
            System.out.println("== dialog");
            print(window);
            // Dims the screen behind with black at alpha 120 out of 255.
            canvas.drawARGB(120, 0, 0, 0);
            // Centres vertically: a dialog 400 high is drawn from y = (800 − 400) / 2 = 200.
            canvas.translate(20, (800 - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + shot);
    }

    private static View row(Activity activity, String index) {
        // The index counts the recycler's current children, so only rows laid out can be reached.
        return ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(Integer.parseInt(index));
    }

    private static int id(String name) {
        // Gives 0 when no id resource has that name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts print in depth-first child order, each on its own line.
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
