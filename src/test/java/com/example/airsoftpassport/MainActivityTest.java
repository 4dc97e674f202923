/*
 * Runs MainActivity under Robolectric against a local HTTP file server, so the scan result,
 * passport lookup and photo download go over real loopback sockets. One server is shared by the
 * whole class. scan() delivers the scanner's reply, then loops until the main looper and every
 * background AsyncTask have finished, so assertions see the final screen and dialogs. Error paths
 * use a /status/ route that replies with any chosen code, and a closed port that refuses
 * connections.
 */
package com.example.airsoftpassport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static HttpServer server;
	static String stand_in;
	final AtomicInteger running = new AtomicInteger();

	@BeforeClass
	public static void serveStandIn() {
		// Port 0 lets the OS pick a free port, which is read back after start.
		server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
				Path.of("stubs/passport-server").toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
		server.createContext("/status/", exchange -> { // answers the code in its path, with a plain-text body
			// For "/status/404/" the split gives "", "status", "404", so index 2 is the code; a
			// non-numeric segment makes parseInt throw.
			String code = exchange.getRequestURI().getPath().split("/")[2];
			byte[] body = ("Status " + code).getBytes();
			exchange.sendResponseHeaders(Integer.parseInt(code), body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Built from the port actually bound, with a trailing slash so routes can be appended, as
		// in stand_in + "status/500/".
		stand_in = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	@Before
	public void countBackgroundWork() {
		// The count is raised before the task is handed to the pool, so scan() never sees zero
		// while a task is queued; the finally lowers it even when the task throws.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
	}

	// Starts the activity, answers its scan as the scanner app would, and waits for the downloads it starts.
	MainActivity scan(String address, int resultCode, String id) throws InterruptedException {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Set before the result is delivered, so the lookup started by that result goes to this
		// address.
		activity.Server = address;
		ShadowActivity shadow = shadowOf(activity);
		// The next started activity is the scan request sent at startup; a null id still yields an
		// Intent, as the cancelled case uses.
		shadow.receiveResult(shadow.getNextStartedActivity(), resultCode, new Intent().putExtra("SCAN_RESULT", id));
		// The sleep gives worker threads time to run, and idling runs their posted onPostExecute
		// callbacks, which can start more tasks, such as the photo after the passport, so the loop
		// repeats until nothing is running or queued.
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (running.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
		return activity;
	}

	String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	AlertDialog dialogTitled(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	void okCloses(AlertDialog dialog, Activity activity) {
		// Idling runs the work the click posts before the activity is checked for finishing.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startShowsScreenAndAsksForDataMatrixScan() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertNotNull(activity.findViewById(R.id.imageViewPhoto));
		assertNotNull(activity.findViewById(R.id.textViewTeam));
		assertEquals("Проверка документов", ShadowToast.getTextOfLatestToast());
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("DATA_MATRIX_MODE", scan.getStringExtra("SCAN_MODE"));
	}

	@Test
	public void scannedIdShowsPassportTeamAndPhoto() throws Exception {
		MainActivity activity = scan(stand_in, Activity.RESULT_OK, "1");
		assertEquals("Сокол", text(activity, R.id.textViewCall));
		assertEquals("Иван Петров", text(activity, R.id.textViewName));
		assertEquals("sokol", text(activity, R.id.textViewNick));
		assertEquals("Снайпер", text(activity, R.id.textViewRole));
		assertEquals("Волки", text(activity, R.id.textViewTeam));
		ImageView photo = activity.findViewById(R.id.imageViewPhoto);
		assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth()); // p_1.png; load_photo is 96
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unknownPersonOrTeamShowsNotFoundAndOkCloses() throws Exception {
		MainActivity activity = scan(stand_in, Activity.RESULT_OK, "404");
		AlertDialog dialog = dialogTitled("Данные не найдены!!.");
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Данные о страйкболисте не найдены."));
		okCloses(dialog, activity);

		// The status route answers 404 for every request, so the id sent does not matter here.
		scan(stand_in + "status/404/", Activity.RESULT_OK, "1");
		dialogTitled("Данные не найдены!!."); // the body is not parsed after it

		// Id 2 has a person but no team, so the call sign is still shown while the team dialog
		// appears.
		activity = scan(stand_in, Activity.RESULT_OK, "2");
		assertEquals("Ворон", text(activity, R.id.textViewCall));
		dialog = dialogTitled("Данные не найдены!!.");
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Данные о команде не найдены."));
		okCloses(dialog, activity);
	}

	@Test
	public void cancelledScanCloses() throws Exception {
		assertTrue(scan(stand_in, Activity.RESULT_CANCELED, null).isFinishing());
	}

	@Test
	public void unreachableServerShowsConnectionErrorAndOkCloses() throws Exception {
		// Binding then closing yields a port known to be free, so connecting to it is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		MainActivity activity = scan("http://127.0.0.1:" + closed.getLocalPort() + "/", Activity.RESULT_OK, "1");
		AlertDialog dialog = dialogTitled("Ошибка соединения.");
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Connect"));
		okCloses(dialog, activity);

		// A 500 is reported as a connection error naming the code, unlike the 404 above, which
		// shows not found.
		scan(stand_in + "status/500/", Activity.RESULT_OK, "1");
		assertTrue(shadowOf(dialogTitled("Ошибка соединения.")).getMessage().toString().contains("HTTP 500"));
	}
}
