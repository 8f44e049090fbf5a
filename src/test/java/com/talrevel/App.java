package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Test helper: runs the app as a user does, against the stand-in server in this JVM. */
final class App {
    private App() {
    }

    /** The screens started so far in this test, destroyed when the next test launches the app. */
    private static final java.util.List<ActivityController<? extends Activity>> started = new java.util.ArrayList<>();

    /** Starts the server and the manifest's launcher activity, and follows it to the main screen. */
    static Activity launch() {
        if (!started.isEmpty()) run(1500); // answers still on their way reach the screens that asked
        for (ActivityController<? extends Activity> screen : started) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the app itself
            }
        }
        started.clear();
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return next("com.talrevel.activity.DeeDauActivity");
    }

    static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start the named screen, then starts it. */
    static Activity next(String className) {
        Intent[] found = new Intent[1];
        waitUntil("the app starts " + className, () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent != null && !className.equals(intent.getComponent().getClassName())) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            found[0] = intent;
            return intent != null;
        });
        return start(found[0]);
    }

    /** Whether the app has started the named screen since the last look (the queue is emptied). */
    static boolean started(String className) {
        boolean found = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            found |= i.getComponent() != null && className.equals(i.getComponent().getClassName());
        }
        return found;
    }

    /** Lets the main looper run (its clock too) while the network threads work, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitUntil("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("view " + id, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int id, String text) {
        type(screen.findViewById(id), text);
    }

    static void type(View field, String text) {
        ((TextView) field).setText(text);
    }

    /** The view of one of the main screen's tab fragments, by class name, for ids that several tabs hold. */
    static View tab(Activity main, String fragment) {
        return fragment(main, fragment, null).getView();
    }

    /** A tab fragment of the main screen, or with a page name, a page fragment inside it (the list tab's circle and recommend pages). */
    static androidx.fragment.app.Fragment fragment(Activity main, String tab, String page) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (!f.getClass().getSimpleName().equals(tab)) continue;
            if (page == null) return f;
            for (androidx.fragment.app.Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child.getClass().getSimpleName().equals(page)) return child;
            }
        }
        throw new AssertionError("no " + tab + " " + page);
    }

    /**
     * Pulls a list down to refresh it and waits, as a user does, until the refresh ends. The frame's scroll
     * animations are set to take no time, since they re-post themselves at one instant, which a paused test
     * looper never gets past.
     */
    static void pull(View frame) {
        in.srain.cube.views.ptr.PtrFrameLayout ptr = (in.srain.cube.views.ptr.PtrFrameLayout) frame;
        ptr.setDurationToClose(0);
        ptr.setDurationToCloseHeader(0);
        ptr.autoRefresh(true, 0);
        waitUntil("the refresh ends", () -> !ptr.isRefreshing());
    }

    /**
     * The row of a list (not one left over from before its data changed) whose text view with the given id shows the text, or null.
     * A row out of sight is looked for as a user does, by scrolling the list down to it.
     */
    static View row(ListView list, int textId, String text) {
        int notes = rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getFirstVisiblePosition() + i < notes && shows(list.getChildAt(i), textId, text)) return list.getChildAt(i);
        }
        for (int position = 0; position < notes; position++) {
            list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View child = list.getChildAt(position - list.getFirstVisiblePosition());
            if (child != null && shows(child, textId, text)) return child;
        }
        return null;
    }

    private static boolean shows(View row, int textId, String text) {
        TextView shown = row.findViewById(textId);
        return shown != null && shown.getText().toString().equals(text);
    }

    /** Opens a note's details from its card in the recommend feed, refreshed by a pull. */
    static Activity openFromRecommend(Activity main, String message) {
        click(main, com.talrevel.deedau.R.id.tab_list);
        click(main, com.talrevel.deedau.R.id.recommend_indicate_layout);
        androidx.fragment.app.Fragment recommend = fragment(main, "ListFragment", "RecommendFragment");
        View page = recommend.getView();
        pull(page.findViewById(com.talrevel.deedau.R.id.swipeRefreshLayout));
        ListView list = page.findViewById(com.talrevel.deedau.R.id.listInfoLinerLayout);
        int[] tries = {0};
        waitUntil("the card of \"" + message + "\" shows", () -> {
            if (row(list, com.talrevel.deedau.R.id.listDescribeText, message) != null) return true;
            if (++tries[0] % 20 == 0) pull(page.findViewById(com.talrevel.deedau.R.id.swipeRefreshLayout)); // pulls again
            return false;
        });
        row(list, com.talrevel.deedau.R.id.listDescribeText, message).findViewById(com.talrevel.deedau.R.id.listPicture).performClick();
        return next("com.talrevel.activity.DetailsActivity");
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void assertText(Activity screen, int id, String expected) {
        assertEquals(expected, text(screen, id));
    }

    /** Signs a new account up from the "me" tab, as a visitor does, and skips completing the profile. */
    static void signUp(Activity main, String account, String password) {
        click(main, com.talrevel.deedau.R.id.tab_me);
        click(main, com.talrevel.deedau.R.id.userToSignup);
        Activity visitor = next("com.talrevel.activity.VistorActivity");
        click(visitor, com.talrevel.deedau.R.id.vistorSignup);
        Activity register = next("com.talrevel.activity.RegisterActivity");
        type(register, com.talrevel.deedau.R.id.signupAccount, account);
        type(register, com.talrevel.deedau.R.id.signupPassword, password);
        type(register, com.talrevel.deedau.R.id.signupAgainPassword, password);
        click(register, com.talrevel.deedau.R.id.signupBtn);
        waitForToast("注册成功！");
        click(next("com.talrevel.activity.ConsummateActivity"), com.talrevel.deedau.R.id.consummateSkip);
        run(1500); // the tabs' reloads for the new login answer before the test goes on
        backTo(main);
    }

    /** The user comes back to a screen that other screens covered: it pauses and resumes, as on a device. */
    static void backTo(Activity screen) {
        for (ActivityController<? extends Activity> c : started) {
            if (c.get() == screen) c.pause().resume();
        }
    }

    /** The user leaves a screen with Back at once, before its answers come: it finishes and is destroyed. */
    static void leave(Activity screen) {
        for (ActivityController<? extends Activity> c : started) {
            if (c.get() == screen) {
                screen.finish();
                c.pause().stop().destroy();
            }
        }
    }

    /** Opens the login screen from the "me" tab as a visitor does and fills it in. */
    static Activity loginScreen(Activity main, String account, String password) {
        click(main, com.talrevel.deedau.R.id.tab_me);
        click(main, com.talrevel.deedau.R.id.userToSignup);
        click(next("com.talrevel.activity.VistorActivity"), com.talrevel.deedau.R.id.vistorLogin);
        Activity login = next("com.talrevel.activity.LoginActivity");
        type(login, com.talrevel.deedau.R.id.loginMail, account);
        type(login, com.talrevel.deedau.R.id.loginPassword, password);
        return login;
    }

    /** Opens the profile screen from the "me" tab's head row. */
    static Activity profile(Activity main) {
        click(main, com.talrevel.deedau.R.id.tab_me);
        click(main, com.talrevel.deedau.R.id.meHeadLayout);
        return next("com.talrevel.activity.MyInfoActivity");
    }

    /** Puts a JPEG photo (width × height, with an EXIF rotation) in the device's pictures folder. */
    static File photo(String name, int width, int height, int exifOrientation) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, name);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(30, 140, 200));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation);
            exif.saveAttributes();
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** In the photo picker the caller opened, ticks the photo at that row and hands the choice back. */
    static void pickPhoto(Activity caller, int row) {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity picker = next("me.iwf.photopicker.PhotoPickerActivity");
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        list.performItemClick(list.getChildAt(row), row, row);
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The rows a paged list shows, its loading footer left out. */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The device's network goes down or comes back, as the connectivity service tells the app. */
    static void network(boolean up) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) com.talrevel.activity.DeeDauActivity.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * A user scrolls a paged list to its end on a bad connection: (if offline) first with the device offline, then
     * while the server fails the request under the path once; the list asks again until it shows all the rows.
     */
    static void nextPageThroughFailures(ListView list, String path, int allRows, boolean offline) {
        if (offline) {
            network(false);
            scrollToEnd(list);
            run(500);
        }
        System.setProperty("deedau.server.failOnce", path);
        network(true);
        scrollToEnd(list);
        try {
            waitUntil("the server fails the next page once", () -> System.getProperty("deedau.server.failOnce") == null);
        } finally {
            System.clearProperty("deedau.server.failOnce");
        }
        waitUntil("the list shows all " + allRows + " rows", () -> {
            scrollToEnd(list);
            return rows(list) == allRows;
        });
    }

    /** Scrolls a list to its last row, as a user's fling does, and lays it out. */
    static void scrollToEnd(ListView list) {
        list.setSelection(rows(list) - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** An account name no other test uses (the server lives for the whole JVM). */
    static String newMail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }
}
