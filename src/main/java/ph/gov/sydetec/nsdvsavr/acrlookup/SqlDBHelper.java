/*
 * Gives the app read-only access to a prebuilt SQLite database stored in the app's assets.
 * createDatabase copies the asset into the app's database directory when no openable copy exists
 * there. openDatabase then opens that copy into myDataBase, and searchCaseRate and getCaseRateInfo
 * query through it. openDatabase is the only method that sets myDataBase, so it must run before
 * any query. The many small getters read the returned cursors by column position, so they must
 * stay in step with the SELECT lists.
 */
package ph.gov.sydetec.nsdvsavr.acrlookup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SqlDBHelper extends SQLiteOpenHelper {
  /**
   * This is only a default: the constructor replaces it with the real database directory. The
   * field is static, so every instance shares the value set last.
   */
  private static String DB_PATH = "data/data/ph.gov.sydetec.nsdvsavr.acrlookup/databases/";
  /**
   * Used both as the asset name and as the target file name in the database directory.
   */
  private static String DB_NAME = "acrLibraryVersion150.db";
  /**
   * Read-only handle used by both queries; it is separate from any handle that SQLiteOpenHelper
   * manages itself.
   */
  private SQLiteDatabase myDataBase; 
  private final Context myContext;

  public SqlDBHelper(Context context) {
    // Version 1 goes with the empty onCreate and onUpgrade: the schema and data come from the
    // copied asset, not from SQL run here.
    super(context, DB_NAME, null, 1);
    DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    this.myContext = context;
  }

  /**
   * Closes the handle from openDatabase and then any handle the base helper holds; myDataBase
   * keeps its reference, so openDatabase must run again before the next query.
   */
  public synchronized void close() {
    if(myDataBase != null)
      myDataBase.close();
    super.close();
  }

  /**
   * Closes the database in an AsyncTask of its own. AsyncTask runs tasks one at a time, so a task
   * that is still reading through this helper finishes first.
   */
  public void closeAfterTasks() {
    new AsyncTask<Void, Void, Void>() {
      protected Void doInBackground(Void... notUsed) {
        close();
        return null;
      }
    }.execute();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /**
   * Leaves an existing openable copy untouched, so the asset is copied only once per install.
   */
  public void createDatabase() throws IOException{
    boolean dbExist = checkDatabase();
    if(!dbExist) {
      // Has the base helper create the database file and its directory; closing it straight away
      // releases the file so the asset bytes can overwrite it.
      this.getReadableDatabase();
      this.close();
      try {
        copyDataBase();
      }
      catch (IOException e) {
        // A failed copy becomes an Error rather than an IOException, so handlers that catch
        // IOException won't stop it.
        throw new Error("Error copying database!");
      }
    }
    Log.d("createDatabase", "Database creation!");
  }

  /**
   * Returns true only if the file opens read-only; a missing or unreadable file raises
   * SQLiteException, which leaves checkDB null and so returns false. The probe handle is closed
   * before returning.
   */
  private boolean checkDatabase() {
    SQLiteDatabase checkDB = null;
    try{
      String myPath = DB_PATH + DB_NAME;
      checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }catch(SQLiteException e){
      Log.d("checkDataBase", "Database doesn't exists yet!");
    }

    if(checkDB != null)
      checkDB.close();
    Log.d("checkDataBase", "Database checking!");
    return (checkDB != null ? true : false);
  }

  /**
   * Streams the asset over any existing file in 1024-byte chunks until read returns -1 at end of
   * stream.
   */
  public void copyDataBase() throws IOException {
    InputStream myInput = myContext.getAssets().open(DB_NAME);
      String outFileName = DB_PATH + DB_NAME;
      OutputStream myOutput = new FileOutputStream(outFileName);
      byte[] buffer = new byte[1024];
      int length;
      while ((length = myInput.read(buffer))>0){
        myOutput.write(buffer, 0, length);
      }

      myOutput.flush();
      myOutput.close();
      myInput.close();
      Log.d("copyDataBase", "Database copying!");

  }

  /**
   * The file must already be in place from createDatabase; otherwise this throws SQLiteException.
   */
  public void openDatabase() throws SQLiteException{
    String myPath = DB_PATH + DB_NAME;
    myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    Log.d("openDatabase", "Database opening!");
  }

  // Every whitespace-separated word must appear somewhere in the field.
  private String getAllWordsClause(String word, String field) {
    // Splits on runs of whitespace; a leading space yields an empty first word, and its like '%%'
    // matches any non-null value.
    String[] words = word.split("\\s+");
    String clause = "(";
    for(int i = 0; i < words.length; i++){
      clause += "(" + field + " like '%" + words[i] + "%') and ";
    }
    // Drops the trailing "and " of the last term. For "hip repl" on g.DESCRIPTION the result is
    // ((g.DESCRIPTION like '%hip%') and (g.DESCRIPTION like '%repl%') ).
    return clause.substring(0, clause.length() - 4) + ")";
  }

  /**
   * Arguments must be non-null. Each non-empty argument adds one condition ending in "and ", which
   * searchCaseRate trims; when all three are empty the result is "".
   */
  private String getWhereClause(String icdCode, String rvsCode, String procedureName) {
    String where = "";
    if(!procedureName.equals("")) {
      // Doubling single quotes keeps them inside the SQL string literal: O'Neil becomes O''Neil.
      procedureName = procedureName.replaceAll("'", "''");
      // A procedure name matches when all of its words occur in the group, ICD or RVS description.
      String bgItemClause = getAllWordsClause(procedureName, "g.DESCRIPTION");
      String icdItemClause = getAllWordsClause(procedureName, "i.DESCRIPTION");
      String rvsItemClause = getAllWordsClause(procedureName, "r.DESCRIPTION");
      where += "(" + bgItemClause + " or " + icdItemClause + " or " + rvsItemClause + ") and ";
    }
    if(!icdCode.equals("")) {
      icdCode = icdCode.replaceAll("'", "''");
      where += "i.ICDCODE like '%" + icdCode + "%' and ";
    }
    if(!rvsCode.equals("")) {
      rvsCode = rvsCode.replaceAll("'", "''");
      where += "r.RVSCODE like '%" + rvsCode + "%' and ";
    }
    return where;
  }

  /**
   * Result columns are 0 group id as _id (the column name Android's CursorAdapter looks for), 1
   * group description, 2 ICD code, 3 ICD description, 4 RVS code, 5 RVS description and 6 group
   * effective date. The LEFT JOINs give one row per ICD and RVS pairing of a group.
   */
  public Cursor searchCaseRate(String icdCode, String rvsCode, String procedureName) {
    String where = getWhereClause(icdCode, rvsCode, procedureName);
    String query = (!where.equals("")) ?
      "SELECT g.ACR_GROUPID AS _id, g.DESCRIPTION, i.ICDCODE, i.DESCRIPTION, r.RVSCODE, r.DESCRIPTION, g.EFF_DATE " +
      "FROM ACR_GROUPS g " +
      "LEFT JOIN ACR_GROUP_ICDS i " +
      "ON g.ACR_GROUPID = i.ACR_GROUPID " +
      "LEFT JOIN ACR_GROUP_RVS r " +
      "ON g.ACR_GROUPID = r.ACR_GROUPID " +
      "WHERE " + where.substring(0, where.length() - 4) + " " + 
      "AND (I.ACTIVE = 'T' OR R.ACTIVE = 'T')"
    :
      "SELECT g.ACR_GROUPID AS _id, g.DESCRIPTION, i.ICDCODE, i.DESCRIPTION, r.RVSCODE, r.DESCRIPTION, g.EFF_DATE " +
      "FROM ACR_GROUPS g " +
      "LEFT JOIN ACR_GROUP_ICDS i " +
      "ON g.ACR_GROUPID = i.ACR_GROUPID " +
      "LEFT JOIN ACR_GROUP_RVS r " +
      "ON g.ACR_GROUPID = r.ACR_GROUPID " ;

    Log.d("searchCaseRate", "Case Rate Search!");
    return myDataBase.rawQuery(query,null);
  }

  /**
   * On a searchCaseRate row, true when an ICD code is joined but no RVS code.
   */
  public boolean isMedical(Cursor c) {
    return (!c.isNull(2) && c.isNull(4));
  }

  /**
   * The getters through getRVSDescription read searchCaseRate rows at the indexes listed at
   * searchCaseRate.
   */
  public String getCRCode(Cursor c) {
    return c.getString(0);
  }

  public String getCRGroupDescription(Cursor c) {
    return c.getString(1);
  }

  public String getICDCode(Cursor c) {
    return c.getString(2);
  }

  public String getICDDescription(Cursor c) {
    return c.getString(3);
  }

  public String getRVSCode(Cursor c) {
    return c.getString(4);
  }

  public String getRVSDescription(Cursor c) {
    return c.getString(5);
  }

  public String getICDEffStartDate(Cursor c) {
    return c.getString(7);
  }

  public String getRVSEffStartDate(Cursor c) {
    return c.getString(8);
  }

  public String getICDEffEndDate(Cursor c) {
    return c.getString(9);
  }

  public String getRVSEffEndDate(Cursor c) {
    return c.getString(10);
  }

  /**
   * An end date of 12/31/9999 means no end: start 01/01/2020 with that end gives "01/01/2020
   * onwards". Any other end, null included, gives "start to end".
   */
  public String getICDEffectivity(Cursor c) {
    String EFF_START_DATE = c.getString(7);
    String EFF_END_DATE = c.getString(9);

    return (!"12/31/9999".equals(EFF_END_DATE)) ?
      EFF_START_DATE + " to " + EFF_END_DATE 
      :
      EFF_START_DATE + " onwards";
  }

  public String getRVSEffectivity(Cursor c) {
    String EFF_START_DATE = c.getString(8);
    String EFF_END_DATE = c.getString(10);

    return (!"12/31/9999".equals(EFF_END_DATE)) ?
      EFF_START_DATE + " to " + EFF_END_DATE 
      :
      EFF_START_DATE + " onwards";
  }

  /**
   * Joins the ICD rules and the RVS rules of one group with UNION ALL. The group id is bound into
   * each half and the item code into the outer filter, so only that item's rule rows come back.
   * Both halves list the same 36 columns in the same order, as the positional getters need.
   * Several columns share the alias double, so read them by index, not by name.
   */
  public Cursor getCaseRateInfo(String ACR_GROUPID, String ITEM_CODE) {
    String[] params = new String[]{ACR_GROUPID, ACR_GROUPID, ITEM_CODE};
    // The ORDER BY reads eff_date as MM/DD/YYYY text: for 03/15/2019 it sorts on 2019, then 03,
    // then 15, newest first.
    String query = "" +
        "SELECT * FROM ( " +
        "	SELECT g.ACR_GROUPID as _id," +
        "		   g.DESCRIPTION group_desc, " +
        "		   ig.ICDCODE item_code, " +
        "		   ig.DESCRIPTION item_desc," +
        "		   ir.EFF_DATE," +
        "		   ir.PRIMARY_AMOUNT double," +
        "		   ir.PRIMARY_HOSP_SHARE double," +
        "		   ir.PRIMARY_PROF_SHARE double," +
        "		   ir.SECONDARY_AMOUNT double," +
        "		   ir.SECONDARY_HOSP_SHARE double," +
        "		   ir.SECONDARY_PROF_SHARE double," +
        "		   ir.PCF_AMOUNT double," +
        "		   ir.PCF_HOSP_SHARE double," +
        "		   ir.PCF_PROF_SHARE double, " +
        "		   ir.CHECK_FACILITY_H1 h1_flag, " +
        "		   ir.CHECK_FACILITY_H2 h2_flag, " +
        "		   ir.CHECK_FACILITY_H3 h3_flag, " +
        "		   ir.CHECK_FACILITY_ASC asc_flag, " +
        "		   ir.CHECK_FACILITY_PCF pcf_flag, " +
        "		   ir.CHECK_FACILITY_MAT mat_flag, " +
        "		   ir.CHECK_FACILITY_FSDC fsdc_flag, " +
        "		   ir.CHECK_PCF_SECONDARY_CR pcf_second_flag, " +
        "		   ir.CHECK_ASC_SECONDARY_CR asc_second_flag, " +
        "		   ir.ACTIVE," +
        "          ir.EFF_END_DATE, " +
        "		   ir.CHECK_FACILITY_CIU ciu_flag, " +
        "		   ir.CHECK_FACILITY_DSP dsp_flag, " +
        "		   ir.CHECK_FACILITY_DATRC datrc_flag, " +
        "		   ir.CHECK_FACILITY_HIVTH hivth_flag, " +
        "		   ir.CHECK_FACILITY_FPC fpc_flag, " +
        "		   ir.CHECK_FACILITY_ABTC abtc_flag, " +
        "		   ir.CHECK_FACILITY_OPMC opmc_flag, " +
        "		   ir.CHECK_FACILITY_PCB pcb_flag, " +
        "		   ir.CHECK_FACILITY_RHU rhu_flag, " +
        "		   ir.CHECK_FACILITY_TBDOTSC tbdotsc_flag, " +
        "		   ir.CHECK_FACILITY_TSEKAP tsekap_flag " +
        "	FROM acr_pericd_rules ir " +
        "	INNER JOIN acr_group_icds ig" +
        "		ON ir.ACR_GROUPID = ig.ACR_GROUPID and ir.ICDCODE = ig.ICDCODE " +
        "	INNER JOIN acr_groups g" +
        "		ON ig.ACR_GROUPID = g.ACR_GROUPID " +
        "	WHERE ir.ACR_GROUPID = ? UNION ALL" +
        "	SELECT g.ACR_GROUPID as _id," +
        "		   g.DESCRIPTION group_desc, " +
        "		   rg.RVSCODE item_code, " +
        "		   rg.DESCRIPTION item_desc," +
        "		   rr.EFF_DATE," +
        "		   rr.PRIMARY_AMOUNT double," +
        "		   rr.PRIMARY_HOSP_SHARE double," +
        "		   rr.PRIMARY_PROF_SHARE double," +
        "		   rr.SECONDARY_AMOUNT double," +
        "		   rr.SECONDARY_HOSP_SHARE double," +
        "		   rr.SECONDARY_PROF_SHARE double," +
        "		   rr.PCF_AMOUNT double," +
        "		   rr.PCF_HOSP_SHARE double," +
        "		   rr.PCF_PROF_SHARE double, " +
        "		   rr.CHECK_FACILITY_H1 h1_flag, " +
        "		   rr.CHECK_FACILITY_H2 h2_flag, " +
        "		   rr.CHECK_FACILITY_H3 h3_flag, " +
        "		   rr.CHECK_FACILITY_ASC asc_flag, " +
        "		   rr.CHECK_FACILITY_PCF pcf_flag, " +
        "		   rr.CHECK_FACILITY_MAT mat_flag, " +
        "		   rr.CHECK_FACILITY_FSDC fsdc_flag, " +
        "		   rr.CHECK_PCF_SECONDARY_CR pcf_second_flag, " +
        "		   rr.CHECK_ASC_SECONDARY_CR asc_second_flag, " +
        "		   rr.ACTIVE," +
        "          rr.EFF_END_DATE, " +
        "		   rr.CHECK_FACILITY_CIU ciu_flag, " +
        "		   rr.CHECK_FACILITY_DSP dsp_flag, " +
        "		   rr.CHECK_FACILITY_DATRC datrc_flag, " +
        "		   rr.CHECK_FACILITY_HIVTH hivth_flag, " +
        "		   rr.CHECK_FACILITY_FPC fpc_flag, " +
        "		   rr.CHECK_FACILITY_ABTC abtc_flag, " +
        "		   rr.CHECK_FACILITY_OPMC opmc_flag, " +
        "		   rr.CHECK_FACILITY_PCB pcb_flag, " +
        "		   rr.CHECK_FACILITY_RHU rhu_flag, " +
        "		   rr.CHECK_FACILITY_TBDOTSC tbdotsc_flag, " +
        "		   rr.CHECK_FACILITY_TSEKAP tsekap_flag " +
        "	FROM acr_perrvs_rules rr " +
        "	INNER JOIN acr_group_rvs rg" +
        "		ON rr.ACR_GROUPID = rg.ACR_GROUPID and rr.RVSCODE = rg.RVSCODE " +
        "	INNER JOIN acr_groups g" +
        "		ON rg.ACR_GROUPID = g.ACR_GROUPID " +
        "	WHERE rr.ACR_GROUPID = ? " +
        ")" +
        "WHERE item_code = ? " + 
        "ORDER BY substr(eff_date, 7, 4) DESC, substr(eff_date, 1, 2) DESC, substr(eff_date, 4, 2) DESC";

    Log.d("getCaseRateInfo", "getCaseRateInfo! pCRCode = " + ACR_GROUPID + "; pItemCode = " + ITEM_CODE);
    return myDataBase.rawQuery(query, params);
  }

  /**
   * On a getCaseRateInfo row, the label is RVS when the item description (column 3) equals the
   * group description (column 1), and ICD otherwise.
   */
  public String getItemCodeLabel(Cursor c) {
    return (getCRGroupDescription(c).equals(getItemDescription(c, false))) ? "RVS Code" : "ICD 10 Code";
  }

  /**
   * With byType true, isMedical picks the ICD or RVS column of a searchCaseRate row; with false,
   * it reads column 2, the item_code of a getCaseRateInfo row.
   */
  public String getItemCode(Cursor c, Boolean byType) {
    return (byType) ? (isMedical(c) ? getICDCode(c) : getRVSCode(c)) : c.getString(2);
  }

  /**
   * Makes the same choice as getItemCode, with column 3 (item_desc) when byType is false.
   */
  public String getItemDescription(Cursor c, Boolean byType) {
    return (byType) ? (isMedical(c) ? getICDDescription(c) : getRVSDescription(c)) : c.getString(3);
  }

  /**
   * The getters from here on read getCaseRateInfo rows: 4 EFF_DATE, 5–13 amounts, 14–22 facility
   * and secondary flags, 23 ACTIVE, 24 EFF_END_DATE and 25–35 more facility flags.
   */
  public String getEffStartDate(Cursor c) {
    return c.getString(4);
  }

  /**
   * On Android's SQLite cursor, getDouble returns 0.0 for a NULL column, so a missing amount reads
   * as zero.
   */
  public Double getFirstCaseRateHCIFee(Cursor c) {
    return c.getDouble(6);
  }

  public Double getFirstCaseRateProfFee(Cursor c) {
    return c.getDouble(7);
  }

  /**
   * Column 5 is the total, and columns 6 and 7 are its hospital and professional shares; the
   * secondary (8–10) and PCF (11–13) triples follow the same order.
   */
  public Double getFirstCaseRateFee(Cursor c) {
    return c.getDouble(5);
  }

  public Double getSecondCaseRateHCIFee(Cursor c) {
    return c.getDouble(9);
  }

  public Double getSecondCaseRateProfFee(Cursor c) {
    return c.getDouble(10);
  }

  public Double getSecondCaseRateFee(Cursor c) {
    return c.getDouble(8);
  }

  public Double getPCFCaseRateHCIFee(Cursor c) {
    return c.getDouble(12);
  }

  public Double getPCFCaseRateProfFee(Cursor c) {
    return c.getDouble(13);
  }

  public Double getPCFCaseRateFee(Cursor c) {
    return c.getDouble(11);
  }

  /**
   * Flags come back as stored text, or null when the column is NULL.
   */
  public String getCheckFacilityLevelOne(Cursor c) {
    return c.getString(14);
  }

  public String getCheckFacilityLevelTwo(Cursor c) {
    return c.getString(15);
  }

  public String getCheckFacilityLevelThree(Cursor c) {
    return c.getString(16);
  }

  public String getCheckFacilityASC(Cursor c) {
    return c.getString(17);
  }

  public String getCheckFacilityPCF(Cursor c) {
    return c.getString(18);
  }

  public String getCheckFacilityMAT(Cursor c) {
    return c.getString(19);
  }

  public String getCheckFacilityFSDC(Cursor c) {
    return c.getString(20);
  }

  public String getCheckPCFSecondaryCR(Cursor c) {
    return c.getString(21);
  }

  public String getCheckASCSecondaryCR(Cursor c) {
    return c.getString(22);
  }

  public String getActive(Cursor c) {
    return c.getString(23);
  }

  public String getEffEndDate(Cursor c) {
    return c.getString(24);
  }

  /**
   * Columns 25 onward come after ACTIVE and EFF_END_DATE in both SELECT halves, so adding a column
   * earlier in the list shifts every index from here down.
   */
  public String getCheckFacilityCIU(Cursor c) {
    return c.getString(25);
  }

  public String getCheckFacilityDSP(Cursor c) {
    return c.getString(26);
  }

  public String getCheckFacilityDATRC(Cursor c) {
    return c.getString(27);
  }

  public String getCheckFacilityHIVTH(Cursor c) {
    return c.getString(28);
  }

  public String getCheckFacilityFPC(Cursor c) {
    return c.getString(29);
  }

  public String getCheckFacilityABTC(Cursor c) {
    return c.getString(30);
  }

  public String getCheckFacilityOPMC(Cursor c) {
    return c.getString(31);
  }

  public String getCheckFacilityPCB(Cursor c) {
    return c.getString(32);
  }

  public String getCheckFacilityRHU(Cursor c) {
    return c.getString(33);
  }

  public String getCheckFacilityTBDOTSC(Cursor c) {
    return c.getString(34);
  }

  /**
   * Column 35 is the last column of the getCaseRateInfo result.
   */
  public String getCheckFacilityTSEKAP(Cursor c) {
    return c.getString(35);
  }

}
