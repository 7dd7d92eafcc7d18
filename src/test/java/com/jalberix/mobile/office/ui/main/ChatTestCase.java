/*
 * Base class for the chat-screen tests, built on AppTestCase's login and test server. startChat
 * builds MainActivity through its full setup and keeps controller and activity in shared fields
 * that every helper below reads, so it must run before them; tests that drive the lifecycle
 * themselves set both fields. Rows are read by laying out the recycler at a fixed size, clicks are
 * followed by idling the main looper, and file choices reach the activity as activity results.
 */
package com.jalberix.mobile.office.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalberix.mobile.office.AppTestCase;
import com.jalberix.wiachat.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the chat screen as a user would, after logging in.
 */
public abstract class ChatTestCase extends AppTestCase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity startChat() throws Exception {
        // setup() runs the activity through create, start, postCreate, resume and visible, so the
        // first history load begins here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Returns only once the refresh indicator is off, i.e. the first history load has
        // finished.
        waitForHistory();
        return activity;
    }

    protected void waitForHistory() throws Exception {
        final SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefresh);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
    }

    protected RecyclerView recycler() {
        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        // Measures and lays out the recycler at 480 by 20000 pixels, tall enough that every row
        // these tests post is bound as a child without scrolling.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 20000);
        // Running the pre-draw listeners does what a real frame would before rows are read.
        recycler.getViewTreeObserver().dispatchOnPreDraw();
        return recycler;
    }

    /** The shown texts of the message rows, top to bottom. */
    protected List<String> rows() {
        // Only laid-out children are read, so a row beyond the 20000-pixel height would not be
        // counted.
        RecyclerView recycler = recycler();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(R.id.messageTextView)).getText().toString());
        }
        return texts;
    }

    protected View row(int index) {
        // Counts from the top of the laid-out children and gives null when fewer rows exist.
        return recycler().getChildAt(index);
    }

    protected void waitForRows(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Lays the recycler out again on every poll, so rows added asynchronously are
                // picked up.
                return rows().size() == count;
            }
        });
    }

    protected static void idleFor(long millis) {
        // Runs the main-looper tasks that fall due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void type(String text) {
        ((TextView) activity.findViewById(R.id.inputEditText)).setText(text);
    }

    protected static File writeFile(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** Picks the file in the file chooser. */
    protected void choose(File file) {
        choose(Uri.fromFile(file));
    }

    protected void choose(Uri uri) {
        click(R.id.fileChooserButton);
        // The chooser click must have started an activity; that intent gets an OK result carrying
        // the URI as its data, as a picker would return.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    /** Sends the text while the server can't be reached, until the row shows it not delivered. */
    protected void sendWhileUnreachable(String text) throws Exception {
        // The server stays unreachable after this returns, until reconnectUntilDelivered brings it
        // back.
        server.setReachable(false);
        type(text);
        click(R.id.sendButton);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(0).findViewById(R.id.notDeliveredContainer).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The 10 s between polls of the server's events then pass when the test moves the clock. */
    protected static TestScheduler holdTheClock() {
        // Every computation scheduler the app asks RxJava for is replaced by this one, so timers
        // on it fire only when the test calls advanceTimeBy; callers reset the hook with null in a
        // finally block.
        final TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return clock;
            }
        });
        return clock;
    }

    /** Brings the server back after a failed send, until the row shows the message delivered. */
    protected void reconnectUntilDelivered() throws Exception {
        // the server's time then differs from the time the row was shown with
        Thread.sleep(1000);

        server.setReachable(true);
        // The connectivity broadcast reaches the app's registered receivers; tests calling this
        // start the connectivity service first.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(0).findViewById(R.id.notDeliveredContainer).getVisibility() == View.GONE;
            }
        });
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
