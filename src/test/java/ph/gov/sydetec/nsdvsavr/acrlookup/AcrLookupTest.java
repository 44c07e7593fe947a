/*
 * Drives the app's three screens under Robolectric the way a user would and checks what they show.
 * main() starts the launcher activity from the package's launch intent; search() fills the three
 * fields, clicks Search and follows the started intent into the results list; detail() clicks a
 * row and follows that intent into the rate detail screen. Each step pops the intent the previous
 * screen recorded, so helpers must be called in that order on the same activities. Background
 * tasks normally run inline, set before every test, and one test instead queues them so a screen
 * can be destroyed before its task runs.
 */
package ph.gov.sydetec.nsdvsavr.acrlookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's jobs from its launcher activity, through its manifest, resources and database. */
@RunWith(RobolectricTestRunner.class)
public class AcrLookupTest {

	@Before
	public void runTasksInOrder() {
		// Swapping the executor for Runnable::run makes each AsyncTask's background work run
		// immediately on the calling thread, in submission order, instead of on a pool that the
		// test would have to wait for.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Resolving the launch intent through the package manager exercises the manifest's launcher
	 * entry, and the cast fails if that entry is not MainActivity; setup() takes the activity
	 * through create, start and resume.
	 */
	private static MainActivity main() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		return (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/**
	 * Each call consumes exactly one started intent, so repeated searches on the same main screen
	 * each open their own results screen.
	 */
	private static SearchListActivity search(MainActivity main, String icd, String rvs, String words) {
		((EditText) main.findViewById(R.id.edtICDCode)).setText(icd);
		((EditText) main.findViewById(R.id.edtRVSCode)).setText(rvs);
		((EditText) main.findViewById(R.id.edtDescription)).setText(words);
		main.findViewById(R.id.btnSearch).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SearchListActivity.class, next).setup().get();
	}

	private static ListView list(SearchListActivity results) {
		return results.findViewById(R.id.lvResult);
	}

	/**
	 * Reads the most recent AlertDialog only, so this fails with a null dialog if the screen
	 * showed none.
	 */
	private static String shownMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The row view is built through the adapter with no recycled view, and the click passes that
	 * position with id 0, which is what the item listener receives.
	 */
	private static CaseRateDetailActivity detail(SearchListActivity results, int position) {
		ListView list = list(results);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		Intent next = shadowOf(results).getNextStartedActivity();
		return Robolectric.buildActivity(CaseRateDetailActivity.class, next).setup().get();
	}

	/**
	 * Shortcut for a detail screen: fresh main screen, codes only, blank description, first result
	 * row.
	 */
	private static CaseRateDetailActivity detail(String icd, String rvs) {
		return detail(search(main(), icd, rvs, ""), 0);
	}

	/**
	 * Every position is compared, so if no item matches the selection stays where it was, and with
	 * duplicate labels the last one wins.
	 */
	private static void pick(CaseRateDetailActivity detail, String hciType) {
		Spinner spinner = detail.findViewById(R.id.hciType);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(hciType)) {
				spinner.setSelection(i);
			}
		}
		// Idling the main looper lets any posted selection callback and the view updates it makes
		// run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Only the view's own flag is compared, so both INVISIBLE and GONE count as not shown and a
	 * hidden parent is ignored.
	 */
	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void firstRunCopiesTheBundledDatabaseOnce() throws Exception {
		File db = RuntimeEnvironment.getApplication().getDatabasePath("acrLibraryVersion150.db");
		// The file must be absent before the first launch, so the copy seen next is made by that
		// launch.
		assertFalse(db.exists());
		main();
		try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open(db.getName())) {
			// Compares the bundled asset's available byte count with the copied file's length as a
			// size check on the copy.
			assertEquals(asset.available(), db.length());
		}
		// The default is true, so a missing key fails here; the launch must have stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("PHIC_APP1_FIRSTRUN", true));
		assertTrue(db.delete());
		// A second launch after deleting the file must not copy it again, showing that the copy is
		// driven by the stored flag rather than by whether the file exists.
		main();
		assertFalse(db.exists());
	}

	@Test
	public void searchListsMedicalAndSurgicalMatchesWithTheirCount() {
		MainActivity main = main();
		// M01.9 matches too, but it is inactive.
		ListView medical = list(search(main, "M01", "", ""));
		assertEquals("2 record(s) found!", shownMessage());
		assertEquals(2, medical.getCount());
		View row = medical.getAdapter().getView(0, null, medical);
		assertEquals("ICD 10 Code:", ((TextView) row.findViewById(R.id.itemCodeLabel)).getText().toString());
		assertEquals("M01.0", ((TextView) row.findViewById(R.id.itemCode)).getText().toString());
		assertEquals(R.drawable.medical_icon, shadowOf(((ImageView) row.findViewById(R.id.typeIcon))
				.getDrawable()).getCreatedFromResId());

		// The same main screen is reused with only the RVS field filled; the earlier description
		// and ICD text is replaced by search().
		ListView surgical = list(search(main, "", "20001", ""));
		assertEquals("1 record(s) found!", shownMessage());
		row = surgical.getAdapter().getView(0, null, surgical);
		assertEquals("RVS Code:", ((TextView) row.findViewById(R.id.itemCodeLabel)).getText().toString());
		assertEquals("Sample knee repair", ((TextView) row.findViewById(R.id.itemDescription)).getText().toString());
		assertEquals(R.drawable.surgical_icon, shadowOf(((ImageView) row.findViewById(R.id.typeIcon))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void descriptionWordsMustAllMatchAndMayHoldAQuote() {
		MainActivity main = main();
		// One word matches two items while two words match one, so every word must match and word
		// order does not matter.
		assertEquals(2, list(search(main, "", "", "knee")).getCount());
		assertEquals(1, list(search(main, "", "", "repair knee")).getCount());
		// A word containing an apostrophe still returns its single match instead of failing the
		// query.
		assertEquals(1, list(search(main, "", "", "o'neil")).getCount());
	}

	@Test
	public void blankCriteriaWarnAndNoMatchOffersBack() {
		MainActivity main = main();
		// With all three fields blank, only the warning appears and no results screen is started.
		main.findViewById(R.id.btnSearch).performClick();
		assertEquals("Search criteria must not be blank.", shownMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		SearchListActivity results = search(main, "ZZZ", "", "");
		assertEquals("No records found!", shownMessage());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The no-match dialog hides its positive button and offers only the negative one, which
		// finishes the results screen.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the posted click handling so the finish request is recorded before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isFinishing());
	}

	@Test
	public void clearEmptiesTheThreeFields() {
		MainActivity main = main();
		int[] fields = {R.id.edtICDCode, R.id.edtRVSCode, R.id.edtDescription};
		for (int id : fields) {
			((EditText) main.findViewById(id)).setText("x");
		}
		main.findViewById(R.id.btnClear).performClick();
		for (int id : fields) {
			assertEquals("", text(main, id));
		}
	}

	@Test
	public void detailShowsTheNewestRateForEachPickedFacilityType() {
		CaseRateDetailActivity detail = detail("M01.0", "");
		assertEquals("Sample fever", text(detail, R.id.lblGroupDescription));
		assertEquals("ICD 10 Code", text(detail, R.id.lblItemCodeLabel));
		assertEquals("M01.0", text(detail, R.id.lblItemCode));
		assertTrue(shown(detail, R.id.itemDescriptionRow));
		assertEquals("Sample fever, mild", text(detail, R.id.lblItemDescription));
		assertEquals("03/01/2021 onwards", text(detail, R.id.lblItemEffectivity));
		// Level 1 Hospital, the first type, is flagged "F" for this rate.
		assertTrue(shown(detail, R.id.firstCaseRateNotApplicableLabelRow));
		assertFalse(shown(detail, R.id.firstCaseRateFeeLabelRow));
		assertTrue(shown(detail, R.id.secondCaseRateNotApplicableLabelRow));

		pick(detail, "Level 2 Hospital");
		assertFalse(shown(detail, R.id.firstCaseRateNotApplicableLabelRow));
		// For this type the first-rate total is the sum of its two parts: P6,000.00 + P4,000.00 =
		// P10,000.00.
		assertEquals("P6,000.00", text(detail, R.id.lblFirstCaseRateHCIFee));
		assertEquals("P4,000.00", text(detail, R.id.lblFirstCaseRateProfFee));
		assertEquals("P10,000.00", text(detail, R.id.lblfirstCaseRateFee));
		assertEquals("P5,000.00", text(detail, R.id.lblSecondCaseRateFee));

		pick(detail, "Primary Care Facility - Infirmary/Dispensary");
		assertEquals("P5,000.00", text(detail, R.id.lblFirstCaseRateHCIFee));
		assertEquals("P7,000.00", text(detail, R.id.lblfirstCaseRateFee));
		// Switching facility type also re-evaluates the second rate, which has no value for this
		// type.
		assertTrue(shown(detail, R.id.secondCaseRateNotApplicableLabelRow));
	}

	@Test
	public void closedRateAndZeroSecondRate() {
		CaseRateDetailActivity detail = detail("M01.1", "");
		// A rate with an end date shows both ends joined by "to", unlike the open-ended "onwards"
		// form.
		assertEquals("01/01/2020 to 12/31/2021", text(detail, R.id.lblItemEffectivity));
		assertTrue(shown(detail, R.id.firstCaseRateFeeLabelRow));
		assertTrue(shown(detail, R.id.secondCaseRateNotApplicableLabelRow));
	}

	@Test
	public void surgicalItemLabelAndSecondaryRateFlags() {
		CaseRateDetailActivity detail = detail("", "20001");
		assertEquals("RVS Code", text(detail, R.id.lblItemCodeLabel));
		// Surgical items show the RVS label and hide the item description row.
		assertFalse(shown(detail, R.id.itemDescriptionRow));
		pick(detail, "Ambulatory Surgical Clinic");
		assertEquals("P20,000.00", text(detail, R.id.lblfirstCaseRateFee));
		assertTrue(shown(detail, R.id.secondCaseRateNotApplicableLabelRow));
		pick(detail, "Primary Care Facility - Infirmary/Dispensary");
		// The second rate's applicability depends on the picked type: not applicable for the
		// clinic, shown with its own fee breakdown for the infirmary.
		assertTrue(shown(detail, R.id.secondCaseRateFeeLabelRow));
		assertEquals("P7,000.00", text(detail, R.id.lblSecondCaseRateHCIFee));
		assertEquals("P10,000.00", text(detail, R.id.lblSecondCaseRateFee));
	}

	@Test
	public void covidItemsShowTheTotalAloneOrHospitalCharges() {
		CaseRateDetailActivity detail = detail("C19A", "");
		// For this item only the total is shown, with both the facility and professional fee rows
		// hidden.
		assertEquals("P15,000.00", text(detail, R.id.lblfirstCaseRateFee));
		assertFalse(shown(detail, R.id.firstCaseRateHCIFeeLabelRow));
		assertFalse(shown(detail, R.id.firstCaseRateProfFeeLabelRow));

		detail = detail("C19FRP", "");
		// This item shows a hospital charges row for the default type, which gives way to the
		// not-applicable row for Rural Health Unit.
		assertTrue(shown(detail, R.id.firstCaseRateHospitalChargesLabelRow));
		assertFalse(shown(detail, R.id.firstCaseRateNotApplicableLabelRow));
		pick(detail, "Rural Health Unit");
		assertFalse(shown(detail, R.id.firstCaseRateHospitalChargesLabelRow));
		assertTrue(shown(detail, R.id.firstCaseRateNotApplicableLabelRow));
	}

	/**
	 * Removing each task before running it drains the queue in first-in order, including tasks
	 * added while draining; the final idle delivers results the tasks posted back to the main
	 * thread.
	 */
	private static void runQueued(List<Runnable> queued) {
		while (!queued.isEmpty()) {
			queued.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingAScreenBeforeItsTaskRunsClosesTheDatabaseAfterIt() {
		MainActivity main = main();
		List<Runnable> queued = new ArrayList<>();
		// Queueing holds the search task so its screen can be destroyed before the task runs.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		((EditText) main.findViewById(R.id.edtICDCode)).setText("M01");
		main.findViewById(R.id.btnSearch).performClick();
		Robolectric.buildActivity(SearchListActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().destroy();
		runQueued(queued);
		// Running the held task after destroy must finish without error and without showing the
		// count dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Inline execution is restored so this search completes normally, then queueing resumes to
		// hold only the detail screen's task.
		runTasksInOrder();
		SearchListActivity results = search(main, "M01.0", "", "");
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ListView list = list(results);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ActivityController<CaseRateDetailActivity> detail = Robolectric.buildActivity(
				CaseRateDetailActivity.class, shadowOf(results).getNextStartedActivity()).setup();
		// Opening the detail screen queues exactly one task.
		assertEquals(1, queued.size());
		detail.destroy();
		runQueued(queued);
		// The task run after destroy still fills the destroyed screen's views.
		assertEquals("03/01/2021 onwards", text(detail.get(), R.id.lblItemEffectivity));
	}

	/**
	 * Builds the three screens as one chain from a single search, so each can be checked in turn.
	 */
	private static Activity[] threeScreens() {
		MainActivity main = main();
		SearchListActivity results = search(main, "M01.0", "", "");
		return new Activity[] {main, results, detail(results, 0)};
	}

	@Test
	public void aboutShowsTheManifestVersionOnEachScreen() {
		for (Activity screen : threeScreens()) {
			// The options menu read here exists only because setup() created it.
			assertEquals("About", shadowOf(screen).getOptionsMenu().findItem(R.id.about).getTitle());
			screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.about));
			Dialog about = ShadowDialog.getLatestDialog();
			assertTrue(about instanceof AboutDialog);
			assertTrue(((TextView) about.findViewById(R.id.infoText)).getText().toString()
					.startsWith("Version 01.05.00.202205"));
			// Dismissing before the next screen keeps each check on that screen's own dialog.
			about.dismiss();
		}
	}

	@Test
	public void helpOpensTheShippedHelpPageOnEachScreen() throws Exception {
		for (Activity screen : threeScreens()) {
			assertEquals("Help", shadowOf(screen).getOptionsMenu().findItem(R.id.help).getTitle());
			screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.help));
			Intent next = shadowOf(screen).getNextStartedActivity();
			HtmlActivity help = Robolectric.buildActivity(HtmlActivity.class, next).setup().get();
			// Under Robolectric the web view only records the URL it was asked to load, so this
			// checks the address, not the page.
			assertEquals("file:///android_asset/info/help.html",
					shadowOf(help.browser).getLastLoadedUrl());
		}
		// Opening the asset throws if the help page is not packaged, which the URL check alone
		// cannot catch.
		RuntimeEnvironment.getApplication().getAssets().open("info/help.html").close();
	}
}
