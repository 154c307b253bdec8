/*
 * Drives the trial period. The install date and a three-day deadline are stored in UIMain's
 * preferences, an online first start asks a local trial server, and an expired trial or a failed
 * check shows a dialog. The last test also goes through the upgrade screen's purchase and restore,
 * and the billing check on the next start.
 */
package au.com.evrevio.lehrastudioultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.PopupMenu;

import au.com.evrevio.host.TrialServer;
import au.com.evrevio.iap.IabHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class TrialTest extends AppTestBase {

	/** Runs the app until a dialog shows, for at most ten seconds. */
	Dialog awaitDialog() throws Exception {
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) runFor(100);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void firstOpenOnlineAsksTheTrialServerAndShowsItsRefusal() throws Exception {
		// Port 0 lets the server take any free port; the app reaches it as its HTTP proxy.
		HttpServer server = TrialServer.start(0);
		TrialServer.useAsProxy(server);
		UIMain main = open();
		main.playPressed(null);
		Dialog dialog = awaitDialog();
		server.stop(0);
		SharedPreferences preferences = main.getPreferences(0);
		long installed = Long.parseLong(preferences.getString("InstallDate", null));
		// The deadline is the install time plus 3 × 24 × 3600 × 1000 = 259,200,000 ms.
		assertEquals(installed + 3 * 24 * 3600 * 1000L, Long.parseLong(preferences.getString("ThreeDays", null)));
		assertNotNull(main.timer);
		assertEquals("true", preferences.getString("Expired", null));
		assertFalse(app.isPlaying);
		// Cancel finishes the screen without starting anything; purchase and restore each start
		// UpgradeActivity.
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		dialog.findViewById(R.id.btn_purchase).performClick();
		assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		dialog.findViewById(R.id.btn_restore).performClick();
		assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineTheTrialRunsUntilItIsMarkedExpired() throws Exception {
		setOffline();
		UIMain main = open();
		runFor(500);
		assertNull(ShadowDialog.getLatestDialog());
		assertNotNull(main.getPreferences(0).getString("InstallDate", null));
		device.end();
		// With Expired stored, the next offline start shows exactly one dialog, the trial one.
		main.getPreferences(0).edit().putString("Expired", "true").commit();
		open();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_trial));
	}

	@Test
	public void unreachableTrialServerIsComplainedOf() throws Exception {
		// Binding and then closing a loopback port gives a port that refuses connections, used as
		// the proxy below.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		open();
		awaitDialog();
		// For this unreachable server, the error dialog's message ends with code=3.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" code=3"));
	}

	@Test
	public void trialTimerRunningOutShowsTheTrialDialog() throws Exception {
		long now = System.currentTimeMillis();
		// UIMain's getPreferences(0) reads the file named after the activity class, so it loads
		// these values: installed 1 s ago, deadline 4 s ahead.
		app.getSharedPreferences("UIMain", 0).edit().putString("InstallDate", "" + (now - 1000))
				.putString("ThreeDays", "" + (now + 4000)).commit();
		setOffline();
		UIMain main = open();
		assertNull(ShadowDialog.getLatestDialog());
		device.run(5000);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_trial));
		assertEquals("true", main.getPreferences(0).getString("Expired", null));
	}

	@Test
	public void purchaseEndsUnpaidAndRestoreUnlocksAnOwnedItem() throws Exception {
		setOffline();
		UIMain main = open();
		main.menuPressed(main.findViewById(R.id.bpm));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Item 0 of the menu opens UpgradeActivity, which device.run returns once it has started.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		UpgradeActivity upgrade = (UpgradeActivity) device.run(10);
		upgrade.findViewById(R.id.purchaseButton).performClick();
		device.run(10);
		// With no owned sku, the purchase ends unpaid and no flag is written.
		assertEquals(upgrade.getString(R.string.upgrade_unpaid), text(upgrade, R.id.upgradeStatus));
		SharedPreferences settings = app.getSharedPreferences("settings.xml", 0);
		assertFalse(settings.getBoolean("ProUnlocked", false));
		// Owning the pro sku makes restore unlock it.
		IabHelper.ownedSkus.add(main.proId);
		upgrade.findViewById(R.id.restoreButton).performClick();
		device.run(10);
		assertTrue(settings.getBoolean("ProUnlocked", false));

		// the app's next start, online: billing finds the item, and later starts check no more
		device.end();
		// Re-runs the app's setup so the stored flag is read on the next start.
		app.onCreate();
		setOnline(true);
		UIMain again = open();
		runFor(300);
		assertEquals("true", again.getPreferences(0).getString("Upgraded", null));
		device.end();
		// Once Upgraded is stored, a later start creates no billing helper.
		assertNull(open().mHelper);
	}
}
