/*
 * Starts the app from its launcher intent under Robolectric, with AppHost driving services and
 * background work. It then prints the toolbar title, track status, times, play/pause state and the
 * laid-out playlist rows, and saves a rendered screenshot. The activity must be set up before
 * host.idle(), so the loading it starts has finished before any view is read. Native graphics mode
 * lets drawing produce real pixels.
 */
package id.pritafen.laguindiaoffline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: launches Audio261768 through its launcher intent in the host, lets the
 * playlist load, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the activity through create, start and resume, so its views exist and its
        // service starts and binds are queued for the host.
        Audio261768 activity = Robolectric.buildActivity(Audio261768.class, launch).setup().get();
        // Runs the queued starts, binds, tasks and posts until nothing is left; views read before
        // this would show the screen before the playlist loaded.
        host.idle();

        System.out.println("Toolbar: " + activity.getTitle());
        System.out.println("Status: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // Only the pause button is checked; any visibility other than VISIBLE is reported as the
        // play control.
        System.out.println("Shows: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Prints only the rows the RecyclerView has laid out as children, not every playlist item.
        for (int i = 0; i < recycler.getChildCount(); i++)
            System.out.println("Row " + (i + 1) + ": " + rowText(recycler.getChildAt(i)));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, whose target directory must
        // already exist for the stream to open.
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String text(Audio261768 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects visible TextView text depth-first, joining non-empty parts with " | ": visible
     * texts "A" and "B" give "A | B", and a hidden one drops out. Other views give "".
     */
    private static String rowText(View view) {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = rowText(((ViewGroup) view).getChildAt(i));
                if (part.length() > 0)
                    sb.append(sb.length() > 0 ? " | " : "").append(part);
            }
        }
        return sb.toString();
    }
}
