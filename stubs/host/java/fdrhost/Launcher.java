// The phone, for a user of this repository who has none: it starts the Google Maps stand-in, then
// runs the app under Robolectric (the app's host here) and plays the host's part only: the screen
// (printed as its visible texts, and as a PNG where Robolectric's native graphics work), touch,
// keyboard, GPS, the contacts provider and the activity stack. It holds no app logic: every
// result on the screen comes from the app's own code. Commands, one a line, on standard input:
//   menu <title>          pick an options-menu item
//   tap <text>            tap a list row, button, check box or field (also a context-menu or dialog item)
//   long-press <text>     long-press a list row
//   type <text>           type into the field that has focus (or the first field on the screen)
//   back                  press Back
//   location <lat> <lng>  a GPS fix there, after the location interval the app asked for
//   quit
package fdrhost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.zalvolia.fastdeliveryroute.MainActivity;
import co.uk.zalvolia.fastdeliveryroute.core.Core;
import co.uk.zalvolia.fastdeliveryroute.services.FDRLocationService;

import mapsstandin.MapsStandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public final class Launcher {

    public static void main(String[] args) throws Exception {
        MapsStandInServer maps = new MapsStandInServer(0).start();
        System.setProperty(Core.MAPS_HOST_PROPERTY, "http://127.0.0.1:" + maps.getPort());
        System.out.println("Google Maps stand-in on http://127.0.0.1:" + maps.getPort());
        String arch = System.getProperty("os.arch");
        boolean pictures = arch.equals("amd64") || arch.equals("x86_64");
        Result result = new JUnitCore().run(Request.aClass(pictures ? NativeHost.class : Host.class));
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        maps.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone: one session of the app under Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            new Session(getClass() == NativeHost.class).run();
        }
    }

    /** The same, drawing each screen to a PNG (Robolectric's native graphics, x86-64 only). */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class NativeHost extends Host {
    }

    static final class Session {
        private final Application app = RuntimeEnvironment.getApplication();
        private final boolean pictures;
        private final Deque<Screen> stack = new ArrayDeque<>();
        private final List<Target> targets = new ArrayList<>();
        private int toastsShown = 0;
        private int pictureCount = 0;

        /** One activity on the stack, with the request that started it. */
        static final class Screen {
            final ActivityController<? extends Activity> controller;
            final Intent intent;
            final int requestCode;

            Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
                this.controller = controller;
                this.intent = intent;
                this.requestCode = requestCode;
            }

            Activity activity() {
                return controller.get();
            }
        }

        /** Something on the screen that can be tapped, found by its text. */
        static final class Target {
            final String text;
            final Runnable tap;
            final Runnable longPress;

            Target(String text, Runnable tap, Runnable longPress) {
                this.text = text;
                this.tap = tap;
                this.longPress = longPress;
            }
        }

        Session(boolean pictures) {
            this.pictures = pictures;
        }

        void run() throws Exception {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_CONTACTS);
            Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
            FDRLocationService service = Robolectric.buildService(FDRLocationService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FDRLocationService.class),
                    service.onBind(new Intent()));
            stack.push(new Screen(Robolectric.buildActivity(MainActivity.class).setup(), null, -1));
            settle();
            show();

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (line.equals("quit")) break;
                try {
                    command(line);
                } catch (RuntimeException e) {
                    System.out.println("(" + e.getMessage() + ")");
                }
                settle();
                if (stack.isEmpty()) {
                    System.out.println("(the app has closed)");
                    break;
                }
                show();
            }
        }

        private void command(String line) {
            String verb = line.split("\\s+", 2)[0];
            String arg = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
            switch (verb) {
                case "menu":
                    Activity activity = stack.peek().activity();
                    RoboMenu menu = new RoboMenu(activity);
                    // Only onCreateOptionsMenu runs, on a fresh RoboMenu; Android also calls
                    // onPrepareOptionsMenu before showing the menu, so changes the app makes there
                    // are not applied here, and hidden items can still be picked by title.
                    activity.onCreateOptionsMenu(menu);
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (item.getTitle().toString().equalsIgnoreCase(arg)) {
                            activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
                            return;
                        }
                    }
                    throw new IllegalArgumentException("no menu item " + arg);
                case "tap":
                    find(arg).tap.run();
                    return;
                case "long-press":
                    Target target = find(arg);
                    if (target.longPress == null) throw new IllegalArgumentException("nothing to long-press at " + arg);
                    target.longPress.run();
                    return;
                case "type":
                    type(arg);
                    return;
                case "back":
                    Dialog dialog = shownDialog();
                    // Back cancels any shown dialog here, even one made non-cancelable; on
                    // Android, Dialog.onBackPressed cancels only a cancelable dialog, so a real
                    // Back press would leave such a dialog up.
                    if (dialog != null) dialog.cancel();
                    else stack.peek().activity().onBackPressed();
                    return;
                case "location":
                    String[] ll = arg.split("[\\s,]+");
                    ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
                    // time passes between fixes: the device's clock moves on by the interval the app asked for
                    long interval = 0;
                    for (LocationRequest request : gps.getLocationRequests(LocationManager.GPS_PROVIDER)) {
                        interval = Math.max(interval, request.getIntervalMillis());
                    }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval));
                    Location location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(Double.parseDouble(ll[0]));
                    location.setLongitude(Double.parseDouble(ll[1]));
                    location.setAccuracy(5);
                    location.setTime(System.currentTimeMillis());
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    gps.simulateLocation(location);
                    return;
                default:
                    throw new IllegalArgumentException("unknown command " + verb);
            }
        }

        private Target find(String text) {
            render();
            for (Target t : targets) if (t.text.equalsIgnoreCase(text)) return t;
            for (Target t : targets) if (t.text.toLowerCase(Locale.ROOT).startsWith(text.toLowerCase(Locale.ROOT))) return t;
            for (Target t : targets) if (t.text.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) return t;
            throw new IllegalArgumentException("nothing on the screen reads " + text);
        }

        private void type(String text) {
            View root = root();
            View focused = root.findFocus();
            EditText field = focused instanceof EditText ? (EditText) focused : firstField(root);
            if (field == null) throw new IllegalArgumentException("no field to type into");
            field.requestFocus();
            field.setText(text);
            // The field's whole text is replaced and the cursor put at its end, with no key events
            // sent; a phone's keyboard inserts at the cursor instead.
            field.setSelection(field.getText().length());
        }

        private static EditText firstField(View v) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v instanceof EditText) return (EditText) v;
            if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    EditText found = firstField(((ViewGroup) v).getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }

        // ---- the activity stack, as the phone keeps it

        /** Runs what the app has posted, opens the activities it started and returns their results. */
        private void settle() throws InterruptedException {
            String last = "";
            long stableSince = System.currentTimeMillis();
            long end = stableSince + 20000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(30);
                followActivities();
                if (stack.isEmpty()) return;
                String now = render();
                if (!now.equals(last)) {
                    last = now;
                    stableSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - stableSince > 700) {
                    return;
                }
            }
        }

        private void followActivities() {
            while (!stack.isEmpty()) {
                Screen top = stack.peek();
                Activity activity = top.activity();
                ShadowActivity shadow = shadowOf(activity);
                if (activity.isFinishing()) {
                    // The finishing activity is stopped and destroyed before the one below
                    // restarts; Android resumes the activity below first and stops and destroys
                    // the finishing one afterwards.
                    top.controller.pause().stop().destroy();
                    stack.pop();
                    if (stack.isEmpty()) return;
                    Screen below = stack.peek();
                    below.controller.restart();
                    if (top.requestCode >= 0) {
                        shadowOf(below.activity()).receiveResult(top.intent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    below.controller.resume();
                    continue;
                }
                ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
                Intent started = shadow.getNextStartedActivity();
                if (forResult != null) started = forResult.intent;
                if (started == null) return;
                ComponentName component = started.getComponent();
                // An intent for another package, or with no component, opens nothing here and is
                // only printed; Android would hand it to another app or throw
                // ActivityNotFoundException, and a request for a result never gets one here.
                if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                    System.out.println("(the app asked the phone to open " + started.getAction() + ": not on this phone)");
                    continue;
                }
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
                    // The current activity is paused and stopped before the new one is set up; on
                    // Android it is stopped only after the new one has resumed.
                    top.controller.pause().stop();
                    stack.push(new Screen(Robolectric.buildActivity(cls, started).setup(), started,
                            forResult == null ? -1 : forResult.requestCode));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private Dialog shownDialog() {
            Dialog shown = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown = d;
            return shown;
        }

        private View root() {
            Dialog dialog = shownDialog();
            return dialog != null ? dialog.getWindow().getDecorView() : stack.peek().activity().getWindow().getDecorView();
        }

        // ---- the screen

        private void show() {
            System.out.print(render());
            // Only the latest toast is printed when several were shown since the last screen,
            // where Android shows each in turn.
            if (ShadowToast.shownToastCount() > toastsShown) System.out.println("(message) " + ShadowToast.getTextOfLatestToast());
            toastsShown = ShadowToast.shownToastCount();
            if (pictures) picture();
            System.out.println();
        }

        private String render() {
            targets.clear();
            Activity activity = stack.peek().activity();
            Dialog dialog = shownDialog();
            StringBuilder b = new StringBuilder("== ").append(activity.getClass().getSimpleName())
                    .append(dialog != null ? ": dialog" : "").append(" ==\n");
            if (dialog == null) {
                RoboMenu menu = new RoboMenu(activity);
                if (activity.onCreateOptionsMenu(menu) && menu.size() > 0) {
                    b.append("menu:");
                    for (int i = 0; i < menu.size(); i++) b.append(i == 0 ? " " : " | ").append(menu.getItem(i).getTitle());
                    b.append('\n');
                }
            }
            View root = root();
            layout(root);
            walk(root, b, "");
            return b.toString();
        }

        private static void layout(View root) {
            int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }

        private void walk(View v, StringBuilder b, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof AdapterView) {
                listRows((AdapterView<?>) v, b, indent);
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), b, indent);
            } else if (v instanceof TextView) {
                final TextView tv = (TextView) v;
                String text = tv.getText().toString();
                if (tv instanceof EditText) {
                    String shown = text.isEmpty() ? "(" + (tv.getHint() == null ? "empty" : tv.getHint()) + ")" : text;
                    b.append(indent).append("[field").append(tv.hasFocus() ? "*" : "").append(": ").append(shown).append("]\n");
                    // a field is tapped by its hint, as its label
                    if (tv.getHint() != null) targets.add(new Target(tv.getHint().toString(), tv::requestFocus, null));
                    if (tv instanceof AutoCompleteTextView) suggestions((AutoCompleteTextView) tv, b, indent);
                    return;
                }
                if (text.isEmpty()) return;
                if (tv instanceof CompoundButton) {
                    b.append(indent).append(((CompoundButton) tv).isChecked() ? "[x] " : "[ ] ").append(text).append('\n');
                } else if (tv instanceof Button) {
                    b.append(indent).append('[').append(text).append("]\n");
                } else {
                    b.append(indent).append(text).append('\n');
                }
                if (tv.isClickable() || tv instanceof CompoundButton) targets.add(new Target(text, tv::performClick, null));
            }
        }

        /** Each row of a list, drawn by the list's own adapter, tappable and long-pressable by its text. */
        private void listRows(final AdapterView<?> list, StringBuilder b, String indent) {
            Adapter adapter = list.getAdapter();
            if (adapter == null) return;
            for (int i = 0; i < adapter.getCount(); i++) {
                final int position = i;
                View row = adapter.getView(i, null, list);
                StringBuilder rowText = new StringBuilder();
                walk(row, rowText, "");
                String text = rowText.toString().trim().replace("\n", " | ");
                if (text.isEmpty()) continue;
                b.append(indent).append("  - ").append(text).append('\n');
                targets.add(new Target(text, () -> list.performItemClick(row, position, adapter.getItemId(position)),
                        () -> longPress(list, position)));
            }
        }

        /** As a finger does: the row is scrolled into view and held, which asks the list for its long-press or context menu. */
        private void longPress(AdapterView<?> list, int position) {
            list.setSelection(position);
            layout(root());
            View child = list.getChildAt(position - list.getFirstVisiblePosition());
            if (list instanceof AbsListView) list.showContextMenuForChild(child);
            else child.performLongClick();
        }

        private void suggestions(final AutoCompleteTextView field, StringBuilder b, String indent) {
            final Adapter adapter = field.getAdapter();
            if (adapter == null) return;
            for (int i = 0; i < adapter.getCount(); i++) {
                final int position = i;
                Object item = adapter.getItem(i);
                if (item == null) continue;
                View row = adapter.getView(i, null, field.getRootView() instanceof ViewGroup ? (ViewGroup) field.getRootView() : null);
                String text = row instanceof TextView ? ((TextView) row).getText().toString() : item.toString();
                b.append(indent).append("  suggestion: ").append(text).append('\n');
                targets.add(new Target(text, () -> {
                    // the drop-down list under the field, as the phone shows it
                    ListView dropDown = new ListView(field.getContext());
                    dropDown.setAdapter((android.widget.ListAdapter) adapter);
                    // Only the listener is called; Android's AutoCompleteTextView would first put
                    // the chosen suggestion's text into the field and close the drop-down, so here
                    // the field keeps what was typed.
                    field.getOnItemClickListener().onItemClick(dropDown, row, position, adapter.getItemId(position));
                }, null));
            }
        }

        private void picture() {
            try {
                View root = root();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File dir = new File("target/screens");
                dir.mkdirs();
                File file = new File(dir, String.format(Locale.ROOT, "screen-%03d.png", ++pictureCount));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("(picture: " + file.getPath() + ")");
            } catch (Throwable e) {
                System.out.println("(no picture on this machine: " + e + ")");
            }
        }
    }
}
