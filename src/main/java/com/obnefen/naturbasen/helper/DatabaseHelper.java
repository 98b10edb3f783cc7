/*
 * Keeps the app's local SQLite store and is the single place where it is read and written.
 * createDataBase copies a database file bundled in the assets over the app's database path, and
 * that file supplies the species, location, area and properties tables. The two observation tables
 * hold the user's own records: observation rows are created on demand before most observation
 * methods, and the untagged table is created right after the copy. Each observation row carries an
 * Offline flag (not yet on the server) and a Deleted flag (kept, but hidden from the list and
 * guarding against re-import). Sync code brings in server lists through the insert-if-not-deleted
 * and delete-all-other-online methods, and replaces an offline row with its server copy by
 * rewriting it under the new id. Results leave as model objects, as JSON arrays of JSON strings,
 * or as open cursors that the caller must close.
 */
package com.obnefen.naturbasen.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.model.IdAndCount;
import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.Species;
import com.obnefen.naturbasen.model.UntaggedObservation;
import com.obnefen.naturbasen.model.kml.Area;
import com.obnefen.naturbasen.model.kml.AreaStyle;
import com.obnefen.naturbasen.model.kml.AreaType;
import com.obnefen.naturbasen.model.kml.Bounds;
import com.obnefen.naturbasen.model.kml.Polygon;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String TAG = DatabaseHelper.class.getName();
	/**
	 * Column names of the observation table. createObservationTable spells the same names out as
	 * string literals, so renaming a constant here also means changing the CREATE TABLE text, or
	 * reads by column name will throw.
	 */
	private static final String OBSERVATION_TABLE = "myObservations";
	private static final String OBSERVATION_COL_ID = "_id";
	private static final String OBSERVATION_COL_AKTIVITET_KODE = "AktivitetKode";
	private static final String OBSERVATION_COL_KOEN_KODE = "KoenKode";
	private static final String OBSERVATION_COL_ALDER_KODE = "AlderKode";
	private static final String OBSERVATION_COL_ANTAL = "Antal";
	private static final String OBSERVATION_COL_ART_ID = "ArtID";
	private static final String OBSERVATION_COL_BELAEGS_EKSEMPLAR = "BelaegsEksemplar";
	private static final String OBSERVATION_COL_BILLED_URL = "BilledeUrl";
	private static final String OBSERVATION_COL_BRUGER_FULDE_NAVN = "BrugerFuldeNavn";
	private static final String OBSERVATION_COL_BRUGER_NAVN = "Brugernavn";
	private static final String OBSERVATION_COL_KOMMENTAR = "Kommentar";
	private static final String OBSERVATION_COL_LOKALITET_ID = "LokalitetID";
	private static final String OBSERVATION_COL_LATITUDE = "Latitude";
	private static final String OBSERVATION_COL_LONGITUDE = "Longitude";
	private static final String OBSERVATION_COL_SLOERING = "Sloering";
	private static final String OBSERVATION_COL_OFFLINE = "Offline";
	private static final String OBSERVATION_COL_DELETED = "Deleted";
	private static final String OBSERVATION_COL_PRAECISION = "Praecision";
	private static final String OBSERVATION_COL_OBS_DATO = "ObsDato";
	private static final String OBSERVATION_COL_OBS_ADDED_DATE = "AddedDateTime";
	private static final String OBSERVATION_COL_LAST_UPDATE = "lastUpdate";
	private static final String OBSERVATION_COL_TAGGING_USER_NAME = "TaggingUserName";
	private static final String OBSERVATION_COL_QUALITY_VALIDATED = "qualityValidated";
	private static final String OBSERVATION_COL_TAGGING_USER_ID = "TaggingUserId";
	private static final String OBSERVATION_COL_UNTAGGED_ID = "untaggedId";
	
	/**
	 * Column names of the untagged observation table. As with the observation table,
	 * createUntaggedObservationTable repeats them as literals that must be kept in step.
	 */
	private static final String UNTAGGED_OBSERVATION_TABLE = "untaggedObservations";
	private static final String UNTAGGED_OBSERVATION_COL_ID = "_id";
	private static final String UNTAGGED_OBSERVATION_COL_USER_NAME = "UserName";
	private static final String UNTAGGED_OBSERVATION_COL_OBS_DATE = "ObservationDate";
	private static final String UNTAGGED_OBSERVATION_COL_SPECIES_ID = "SpeciesId";
	private static final String UNTAGGED_OBSERVATION_COL_COMMENT = "Comment";
	private static final String UNTAGGED_OBSERVATION_COL_IMAGE_URL = "ImageUrl";
	private static final String UNTAGGED_OBSERVATION_COL_OFFLINE = "Offline";
	private static final String UNTAGGED_OBSERVATION_COL_LATITUDE = "Latitude";
	private static final String UNTAGGED_OBSERVATION_COL_LONGITUDE = "Longitude";
	private static final String UNTAGGED_OBSERVATION_COL_ACCURACY = "Accuracy";
	private static final String UNTAGGED_OBSERVATION_COL_DELETED = "Deleted";
	private static final String UNTAGGED_OBSERVATION_COL_LOCATION_ID = "LocationId";
	private static final String UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET = "PictureUploadet";

	
	/**
	 * Location table. Nothing in this class creates it, so it has to be present in the bundled
	 * database file.
	 */
	private static final String LOKALITETER_TABLE = "lokaliteter";
	private static final String LOKALITETER_COL_ID = "_id";
	private static final String LOKALITETER_COL_NAVN = "Navn";
	private static final String LOKALITETER_COL_LATITUDE = "Latitude";
	private static final String LOKALITETER_COL_LONGITUDE = "Longitude";

	/**
	 * Species table. It comes from the bundled file too, and its column list is repeated in full
	 * in the compiled INSERT and UPDATE statements of insertArrayIntoSpecies.
	 */
	private static final String ARTER_TABLE = "arter";
	private static final String ARTER_COL_ID = "_id";
	private static final String ARTER_COL_BESKRIVELSESID = "BeskrivelsesId";
	private static final String ARTER_COL_NAVN = "Navn";
	private static final String ARTER_COL_LATINNAVN = "LatinskNavn";
	private static final String ARTER_COL_ALDERSKLASSEID = "AldersklasseID";
	private static final String ARTER_COL_KOENKLASSEID = "KoenklasseID";
	private static final String ARTER_COL_AKTIVITETSKLASSSEID = "AktivitetsklasseID";
	private static final String ARTER_COL_KENDETEGN = "Kendetegn";
	private static final String ARTER_COL_VARIATION = "Variation";
	private static final String ARTER_COL_FORVEKSLING = "Forveksling";
	private static final String ARTER_COL_BIOLOGI = "Biologi";
	private static final String ARTER_COL_LEVESTED = "Levested";
	private static final String ARTER_COL_HVORNAARSESDEN = "HvornaarSesDen";
	private static final String ARTER_COL_UDBREDELSE = "Udbredelse";
	private static final String ARTER_COL_ATLASID = "AtlasId";
	private static final String ARTER_COL_GROUPNAME = "GroupName";

	/**
	 * Area table. Polygons and style are stored as JSON text, and the four min/max columns hold
	 * each area's bounding box for the overlap queries.
	 */
	public static final String AREA_TABLE = "areas";
	public static final String AREA_COL_ID = "_id";
	public static final String AREA_COL_TITLE = "Title";
	public static final String AREA_COL_AREA_TYPE = "AreaType";
	public static final String AREA_COL_DESCRIPTION = "Description";
	public static final String AREA_COL_POLYGONS = "polygons";
	public static final String AREA_COL_AREA_STYLE = "AreaStyle";
	public static final String AREA_COL_minLon = "min_lon";
	public static final String AREA_COL_maxLon = "max_lon";
	public static final String AREA_COL_minLat = "min_lat";
	public static final String AREA_COL_maxLat = "max_lat";

	public static final String AREA_INDEX_MINLON = "min_lon_index";
	public static final String AREA_INDEX_MAXLON = "max_lon_index";
	public static final String AREA_INDEX_MINLAT = "min_lat_index";
	public static final String AREA_INDEX_MAXLAT = "max_lat_index";


	/**
	 * Key/value table with columns key and value, read and written only through the properties
	 * methods and not created here.
	 */
	private static final String PROPERTIES_TABLE = "properties";

	/**
	 * Version handed to SQLiteOpenHelper. onUpgrade is empty, so raising this number changes no
	 * schema by itself.
	 */
	public static final int DATABASE_VERSION = 16;
	public static final String DATABASE_NAME = "naturbasen.sqlite";

	/**
	 * Used to resolve the database path, to open the bundled asset and to show the export toasts.
	 */
	private Context context;

	/**
	 * Passes a null cursor factory, so the default cursors are used. Opening is lazy, and nothing
	 * touches the file until the first getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Left empty: the schema comes from the bundled file copied by createDataBase, and the
	 * observation tables are created by their own methods.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	/**
	 * Empty, so a version bump keeps the existing file and its tables exactly as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Opens its own writable connection and creates the observation table when it is absent. Most
	 * observation methods call it first, which lets them run on a copied file that lacks the
	 * table. The UNIQUE(_id) constraint is what makes replace() overwrite a row with the same id,
	 * and it is also what makes an update to an id that is already present throw
	 * SQLiteConstraintException.
	 */
	private void createObservationTable()
	{
		SQLiteDatabase db = getWritableDatabase();

		if (db != null)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + OBSERVATION_TABLE + " " +
					"(" + "_id INTEGER, " + "AktivitetKode TEXT, " + "AlderKode TEXT, " + "Antal INTEGER, " +
					"ArtID INTEGER, " + "BelaegsEksemplar INTEGER, " + "BilledeUrl TEXT, " +
					"BrugerFuldeNavn TEXT, " + "Brugernavn TEXT, " + "KoenKode TEXT, " + "Kommentar TEXT, " +
					"Latitude REAL, " + "Longitude REAL, " + "LokalitetID INTEGER, " + "Praecision TEXT, " +
					"ObsDato TEXT, " + "AddedDateTime TEXT," + "lastUpdate TEXT, " + "Offline INTEGER, " + "Sloering INTEGER, "
				+ "Deleted INTEGER, " + "TaggingUserId INTEGER, " +
				"TaggingUserName TEXT, " + "untaggedId INTEGER, "
				+ "qualityValidated INTEGER, " +
				"UNIQUE (" + "_id" + "));");
		}
	}

	/**
	 * Creates the untagged table on the connection passed in. When that connection is null it does
	 * nothing.
	 */
	private void createUntaggedObservationTable(SQLiteDatabase db)
	{
		if (db != null)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + UNTAGGED_OBSERVATION_TABLE + " " +
					"(" + "_id INTEGER, " + "ObservationDate TEXT, " + "Latitude REAL, " + "Longitude REAL, " +
					"UserName TEXT, " + "SpeciesId INT, " + "Comment TEXT, " + "Accuracy INTEGER, " +
					"Offline INTEGER, " + "ImageUrl TEXT, " + "Deleted INTEGER, "  + "LocationId INTEGER, "+ "PictureUploadet INTEGER, "+
					"UNIQUE (" + "_id" + "));");
		}
	}



	/**
	 * Replaces whatever file sits at the database path with the bundled copy, then adds the
	 * untagged table to it. Every call overwrites the file, so any observations stored there are
	 * replaced by the bundled contents.
	 */
	public void createDataBase()
	{
		checkDataBase();

		// Creates an empty database in the default system path, which is then
		// overwritten with the bundled database.
		SQLiteDatabase db_read = this.getReadableDatabase();
		// Closing here leaves no open connection on the file while the copy overwrites it. The
		// later getWritableDatabase then opens the freshly copied file.
		db_read.close();

		try
		{
			// Order matters: the untagged table can only be added after the copy, or the copy
			// would wipe it out again.
			copyDataBase();
			createUntaggedObservationTable(getWritableDatabase());


		} catch (Exception e)
		{
			// Any failure, whether I/O or SQL, is rethrown as an Error, which callers' catch
			// (Exception) blocks do not catch.
			throw new Error("Error copying database", e);
		}
	}

	/**
	 * Checks if the database file already exists.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase()
	{
		return context.getDatabasePath(DATABASE_NAME).exists();
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException
	{

		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open(DATABASE_NAME);
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(context.getDatabasePath(DATABASE_NAME));
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		// Copies the asset in 1024-byte chunks. read returns -1 at the end of the stream, which
		// ends the loop, and each chunk is written with its real length so the last partial chunk
		// adds no padding.
		int length;
		while ((length = myInput.read(buffer)) > 0)
		{
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Streams the live database file byte by byte into the given stream and shows a toast with the
	 * outcome. The given stream is closed in the finally block on success and on failure, so the
	 * caller must not reuse it. Toast.makeText needs a thread with a Looper, so this runs from the
	 * main thread or a similar one.
	 */
	public void export(FileOutputStream fileoutputstream)
	{
		FileInputStream fileinputstream = null;
		try
		{
			fileinputstream = new FileInputStream(context.getDatabasePath(DATABASE_NAME));
			int n;
			//Reads and writes through the database file
			while ((n = fileinputstream.read()) != -1)
			{
				fileoutputstream.write(n);
			}

			fileoutputstream.flush();

			// The toast only tells the user the result, and errors are not rethrown, so the caller
			// learns nothing of a failure.
			Toast.makeText(context, "DB dump OK", Toast.LENGTH_LONG).show();

		} catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(context, "DB dump ERROR", Toast.LENGTH_LONG).show();

		} finally
		{
			try
			{
				fileoutputstream.close();
				fileinputstream.close();
			} catch (Exception e1)
			{
				Log.e(TAG, "exception: " + e1);
			}
		}//end finally
	}

	/**
	 * Closes a cursor without throwing. A null cursor is ignored and a failing close is only
	 * logged, so finally blocks cannot hide the real result or exception.
	 */
	private void closeCursor(Cursor cursor)
	{
		try
		{
			if (cursor != null)
				cursor.close();

		} catch (Exception e)
		{
			Log.e("SQL", "Failed to close cursor");
		}
	}

	// methods for SELECT, INSERT,UPDATE and DELETE in the PROPERTIES TABLE

	public String selectFromProperties(String key)
	{
		String toReturn = null;

		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			cursor = db.query(PROPERTIES_TABLE, new String[]
			{ "value" }, "key=?", new String[]
			{ key }, null, null, null);

			// moveToFirst is false on an empty result, which leaves toReturn at null.
			if (cursor.moveToFirst())
			{
				toReturn = cursor.getString(0);
			}
		} finally
		{
			closeCursor(cursor);
		}

		return toReturn;
	}
	
	/**
	 * Removes every row with this key, and a missing key is not an error. Changing a value means
	 * calling this and then insertIntoProperties, since there is no update method.
	 */
	public void deleteFromProperties(String key)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(PROPERTIES_TABLE, "key=?", new String[]{key});
	}

	/**
	 * Adds a row without removing any earlier row for the same key. db.insert reports failure by
	 * returning -1 rather than by throwing.
	 */
	public void insertIntoProperties(String key, String value)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		db.insert(PROPERTIES_TABLE, null, values);
	}

	/**
	 * Empties the species table. Errors are logged instead of thrown, and the connection is closed
	 * afterwards, so the next call on this helper opens a fresh one.
	 */
	public void deleteAllFromArter()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try
		{
			db = this.getWritableDatabase();

			db.delete(ARTER_TABLE, null, null);
		} catch (Exception e)
		{
			Log.e(TAG, "error deleting species");
		} finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}

	/**
	 * Upserts species by id. A null list returns at once, and an empty list commits an empty
	 * transaction.
	 */
	public void insertArrayIntoSpecies(List<Species> speciesList)
	{
		if (speciesList == null)
		{
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// All species go in one transaction. Null texts are stored as NULL. Any exception in the
		// loop skips setTransactionSuccessful, so endTransaction rolls back the whole list and not
		// just the failing row, and the exception goes on to the caller.
		db.beginTransaction();
		try
		{
			SQLiteStatement stmtInsert = db
					.compileStatement("INSERT INTO arter (_id, BeskrivelsesId, Navn, LatinskNavn, AldersklasseID, KoenklasseID, AktivitetsklasseID, Kendetegn, Variation, Forveksling, Biologi, Levested, HvornaarSesDen, Udbredelse, AtlasId, GroupName) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			SQLiteStatement stmtUpdate = db
					.compileStatement("UPDATE arter SET BeskrivelsesId=   ?, Navn=?, LatinskNavn=?, AldersklasseID=?, KoenklasseID=?, AktivitetsklasseID=?, Kendetegn=?, Variation=?, Forveksling=?, Biologi=?, Levested=?, HvornaarSesDen=?, Udbredelse=?, AtlasId=?, GroupName=? WHERE _id=?");

			// The maximum id is read once, before the loop. Any id above it cannot be in the table
			// yet, so the per-row artExists query is skipped for it. With a maximum of 500,
			// species 612 goes straight to INSERT, while species 120 is looked up and updated when
			// found. On an empty table, MAX yields NULL, which reads as 0, so every positive id is
			// inserted directly.
			int maxArtsId = getMaxArtsId();
			for (Species species : speciesList)
			{
				int id = species.getId();

				if(id > maxArtsId || !artExists(id))
				{
					stmtInsert.bindLong(1, id);
					stmtInsert.bindLong(2, species.getDescriptionId());
					// bindString throws for a null value, so the text columns go through this
					// helper, which binds null as SQL NULL.
					DatabaseUtils.bindObjectToProgram(stmtInsert, 3, species.getName());

					DatabaseUtils.bindObjectToProgram(stmtInsert, 4, species.getLatinName());

					stmtInsert.bindLong(5, species.getAgeId());

					stmtInsert.bindLong(6, species.getGenderId());

					stmtInsert.bindLong(7, species.getActivityClassId());
					DatabaseUtils.bindObjectToProgram(stmtInsert, 8, species.getCharacteristics());
					DatabaseUtils.bindObjectToProgram(stmtInsert, 9, species.getVariation());
					DatabaseUtils.bindObjectToProgram(stmtInsert, 10, species.getMistakenIdentity());
					DatabaseUtils.bindObjectToProgram(stmtInsert, 11, species.getBiology());
					DatabaseUtils.bindObjectToProgram(stmtInsert, 12, species.getHabitat());
					DatabaseUtils.bindObjectToProgram(stmtInsert, 13, species.getTypicalTimeOfObservation());
					DatabaseUtils.bindObjectToProgram(stmtInsert, 14, species.getDissemination());
					stmtInsert.bindLong(15, species.getAtlasId());
					DatabaseUtils.bindObjectToProgram(stmtInsert, 16, species.getGroupName());

					stmtInsert.executeInsert();
					// Clearing after each row keeps no value from this species on the reused
					// compiled statement for the next one.
					stmtInsert.clearBindings();
				}
				else
				{
					System.out.println("DET HER ID ER K\u00d8RT SOM UPDATE: " + id);

					// The update binds the same fields, shifted down by one, with the id moved
					// last to position 16 for the WHERE clause. Changing the SQL's column order
					// means changing these indexes too.
					stmtUpdate.bindLong(1, species.getDescriptionId());
					DatabaseUtils.bindObjectToProgram(stmtUpdate, 2, species.getName());

					DatabaseUtils.bindObjectToProgram(stmtUpdate, 3, species.getLatinName());

					stmtUpdate.bindLong(4, species.getAgeId());

					stmtUpdate.bindLong(5, species.getGenderId());

					stmtUpdate.bindLong(6, species.getActivityClassId());
					DatabaseUtils.bindObjectToProgram(stmtUpdate, 7, species.getCharacteristics());
					DatabaseUtils.bindObjectToProgram(stmtUpdate, 8, species.getVariation());
					DatabaseUtils.bindObjectToProgram(stmtUpdate, 9, species.getMistakenIdentity());
					DatabaseUtils.bindObjectToProgram(stmtUpdate, 10, species.getBiology());
					DatabaseUtils.bindObjectToProgram(stmtUpdate, 11, species.getHabitat());
					DatabaseUtils.bindObjectToProgram(stmtUpdate, 12, species.getTypicalTimeOfObservation());
					DatabaseUtils.bindObjectToProgram(stmtUpdate, 13, species.getDissemination());
					stmtUpdate.bindLong(14, species.getAtlasId());
					DatabaseUtils.bindObjectToProgram(stmtUpdate, 15, species.getGroupName());
					stmtUpdate.bindLong(16, id);

					// Runs the compiled UPDATE. The returned row id is not used, and a WHERE that
					// matches nothing changes no row without raising an error.
					stmtUpdate.executeInsert();
					stmtUpdate.clearBindings();
				}
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			System.out.println(e);
			throw e;
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	/**
	 * True when a species row with this id exists. Since the id is an int, formatting it into the
	 * WHERE text always yields a plain number.
	 */
	private boolean artExists(int id)
	{
		Cursor cursor = null;
		try
		{
			cursor = this.getReadableDatabase().query(ARTER_TABLE, new String[]{ARTER_COL_ID}, "_id = " + id, null, null, null, null);
			
			return cursor.moveToFirst();
		} finally
		{
			closeCursor(cursor);
		}
	}

	/**
	 * Builds an IN list from the ids, so [3, 8] becomes "_id IN (3,8)". It returns one JSON string
	 * per matching row, in whatever order SQLite yields them, and ids with no row simply add
	 * nothing. An empty list gives "_id IN ()", which SQLite accepts and which matches no row.
	 */
	private JSONArray searchInArterByIds(ArrayList<Integer> ids) throws JSONException
	{
		JSONArray result = new JSONArray();

		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();

			//Prepare where clause
			StringBuilder ids_string = new StringBuilder();
			ids_string.append(ARTER_COL_ID).append(" IN (");
			for(int i = 0; i < ids.size(); i++ )
			{
				if(i > 0)
				{
					ids_string.append(",");
				}
				ids_string.append(ids.get(i));
			}
			ids_string.append(")");
			//Do the query and convert the cursor to JSON
			cursor = db.query(ARTER_TABLE, new String[]
					{ ARTER_COL_ID, ARTER_COL_BESKRIVELSESID, ARTER_COL_NAVN, ARTER_COL_LATINNAVN,
							ARTER_COL_ALDERSKLASSEID, ARTER_COL_KOENKLASSEID, ARTER_COL_AKTIVITETSKLASSSEID,
							ARTER_COL_KENDETEGN,
							ARTER_COL_VARIATION, ARTER_COL_FORVEKSLING, ARTER_COL_BIOLOGI, ARTER_COL_LEVESTED,
							ARTER_COL_HVORNAARSESDEN, ARTER_COL_UDBREDELSE, ARTER_COL_ATLASID, ARTER_COL_GROUPNAME}, ids_string.toString(),
					null, null, null, null);

			// The JSON keys are the column names, so readers of this array depend on those
			// constant values.
			if (cursor.moveToFirst())
			{
				do
				{
					JSONObject jObject = new JSONObject();
					jObject.put(ARTER_COL_ID, cursor.getInt(0));
					jObject.put(ARTER_COL_BESKRIVELSESID, cursor.getInt(1));
					jObject.put(ARTER_COL_NAVN, cursor.getString(2));
					jObject.put(ARTER_COL_LATINNAVN, cursor.getString(3));
					jObject.put(ARTER_COL_ALDERSKLASSEID, cursor.getInt(4));
					jObject.put(ARTER_COL_KOENKLASSEID, cursor.getInt(5));
					jObject.put(ARTER_COL_AKTIVITETSKLASSSEID, cursor.getInt(6));
					jObject.put(ARTER_COL_KENDETEGN, cursor.getString(7));
					jObject.put(ARTER_COL_VARIATION, cursor.getString(8));
					jObject.put(ARTER_COL_FORVEKSLING, cursor.getString(9));
					jObject.put(ARTER_COL_BIOLOGI, cursor.getString(10));
					jObject.put(ARTER_COL_LEVESTED, cursor.getString(11));
					jObject.put(ARTER_COL_HVORNAARSESDEN, cursor.getString(12));
					jObject.put(ARTER_COL_UDBREDELSE, cursor.getString(13));
					jObject.put(ARTER_COL_ATLASID, cursor.getString(14));
					jObject.put(ARTER_COL_GROUPNAME, cursor.getString(15));

					// Each element is the object's text, not a nested JSONObject, so readers must
					// parse every entry again.
					result.put(jObject.toString());
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			closeCursor(cursor);
		}

		return result;
	}

	/**
	 * Substring search on the Danish or the Latin name with LIKE, which in SQLite ignores case
	 * only for ASCII letters. The query text is not escaped, so % and _ typed by the user act as
	 * wildcards. Results come back as JSON strings, shaped like those of searchInArterByIds.
	 */
	private JSONArray searchInArterByName(String query) throws JSONException
	{
		JSONArray result = new JSONArray();

		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();

			String pattern = "%" + query + "%";
			cursor = db.query(
					ARTER_TABLE,
					new String[]
							{ ARTER_COL_ID, ARTER_COL_BESKRIVELSESID, ARTER_COL_NAVN, ARTER_COL_LATINNAVN,
									ARTER_COL_ALDERSKLASSEID, ARTER_COL_KOENKLASSEID, ARTER_COL_AKTIVITETSKLASSSEID,
									ARTER_COL_KENDETEGN,
									ARTER_COL_VARIATION, ARTER_COL_FORVEKSLING, ARTER_COL_BIOLOGI, ARTER_COL_LEVESTED,
									ARTER_COL_HVORNAARSESDEN, ARTER_COL_UDBREDELSE, ARTER_COL_ATLASID,
									ARTER_COL_GROUPNAME },
					ARTER_COL_NAVN + " LIKE ? OR " + ARTER_COL_LATINNAVN + " LIKE ?",
					new String[]{ pattern, pattern }, null, null, null);

			if (cursor.moveToFirst())
			{
				do
				{
					JSONObject jObject = new JSONObject();
					jObject.put(ARTER_COL_ID, cursor.getInt(0));
					jObject.put(ARTER_COL_BESKRIVELSESID, cursor.getInt(1));
					jObject.put(ARTER_COL_NAVN, cursor.getString(2));
					jObject.put(ARTER_COL_LATINNAVN, cursor.getString(3));
					jObject.put(ARTER_COL_ALDERSKLASSEID, cursor.getInt(4));
					jObject.put(ARTER_COL_KOENKLASSEID, cursor.getInt(5));
					jObject.put(ARTER_COL_AKTIVITETSKLASSSEID, cursor.getInt(6));
					jObject.put(ARTER_COL_KENDETEGN, cursor.getString(7));
					jObject.put(ARTER_COL_VARIATION, cursor.getString(8));
					jObject.put(ARTER_COL_FORVEKSLING, cursor.getString(9));
					jObject.put(ARTER_COL_BIOLOGI, cursor.getString(10));
					jObject.put(ARTER_COL_LEVESTED, cursor.getString(11));
					jObject.put(ARTER_COL_HVORNAARSESDEN, cursor.getString(12));
					jObject.put(ARTER_COL_UDBREDELSE, cursor.getString(13));
					jObject.put(ARTER_COL_ATLASID, cursor.getInt(14));
					jObject.put(ARTER_COL_GROUPNAME, cursor.getString(15));

					result.put(jObject.toString());
				} while (cursor.moveToNext());
			}
		} finally
		{
			closeCursor(cursor);

		}
		return result;
	}

	/**
	 * Reads the request from the first element of params, which is itself a JSON object string
	 * with "type" and "queryString". Type "Navn" runs a name search. Any other type treats
	 * queryString as a JSON array of ids, so {"type":"x","queryString":"[12,40]"} looks up species
	 * 12 and 40. A missing key or a malformed array throws JSONException.
	 */
	public JSONArray searchInArter(JSONArray params) throws JSONException
	{
		JSONArray result = new JSONArray();

		JSONObject jObject = new JSONObject(params.getString(0));

		if (jObject.getString("type").equals("Navn"))
		{
			result = searchInArterByName(jObject.getString("queryString"));
		}
		else
		{
			// The query string holds a JSON array of species ids
			ArrayList<Integer> ids = new ArrayList<Integer>();
			String string_ids = jObject.getString("queryString");

			JSONArray ids_jsonarray = new JSONArray(string_ids);

			for (int i = 0; i < ids_jsonarray.length(); i++)
			{
				ids.add(ids_jsonarray.getInt(i));
			}
			result = searchInArterByIds(ids);
		}
		return result;
	}

	/**
	 * MAX on an empty table still returns one row that holds NULL, and getInt reads NULL as 0. So
	 * an empty table gives 0, and -1 only comes back if the query yields no row at all.
	 * insertArrayIntoSpecies relies on this value to skip existence checks.
	 */
	public int getMaxArtsId()
	{
		Cursor cursor = null;
		try
		{
			cursor = this.getReadableDatabase().query(ARTER_TABLE, new String[]{"MAX("+ARTER_COL_ID+")"}, null, null, null, null, null);
			if(cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		}
		finally
		{
			closeCursor(cursor);
		}
		return -1;
	}
	
	/**
	 * Same pattern for the description ids: 0 for an empty table, and -1 only when there is no
	 * result row.
	 */
	public int getMaxBeskrivelsesId()
	{
		Cursor cursor = null;
		try
		{
			cursor = this.getReadableDatabase().query(ARTER_TABLE, new String[]{"MAX("+ARTER_COL_BESKRIVELSESID+")"}, null, null, null, null, null);
			if(cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		}
		finally
		{
			closeCursor(cursor);
		}
		return -1;
	}
	
	/**
	 * Returns an open cursor, already on its first row and sorted by name, that the caller must
	 * close. The "" is read by SQLite as an empty string literal because no column has that name.
	 * Rows with a NULL name also drop out, since NULL != '' is never true in SQL.
	 */
	public Cursor listAllSpecies()
	{
		Cursor cursor = this.getReadableDatabase().query(ARTER_TABLE,
				new String[]
						{ ARTER_COL_ID, ARTER_COL_NAVN, ARTER_COL_LATINNAVN, ARTER_COL_ALDERSKLASSEID,
								ARTER_COL_KOENKLASSEID, ARTER_COL_AKTIVITETSKLASSSEID }, ARTER_COL_NAVN+" != \"\"", null, null, null, ARTER_COL_NAVN + " ASC");
		if (cursor != null)
		{
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * getSpeciesFromCursor relies on listAllSpecies having moved the cursor to its first row, and
	 * it closes the cursor itself.
	 */
	public ArrayList<Species> getAllSpeciesArray()
	{
		return getSpeciesFromCursor(listAllSpecies());
	}

	/**
	 * Counterpart of listAllSpecies that returns only species without a usable name, either NULL
	 * or empty. The cursor starts on its first row and belongs to the caller.
	 */
	public Cursor listAllSpeciesWithNullName()
	{
		Cursor cursor = this.getReadableDatabase().query(ARTER_TABLE,
				new String[]
						{ ARTER_COL_ID, ARTER_COL_NAVN, ARTER_COL_LATINNAVN, ARTER_COL_ALDERSKLASSEID,
								ARTER_COL_KOENKLASSEID, ARTER_COL_AKTIVITETSKLASSSEID }, ARTER_COL_NAVN+" IS NULL OR " + ARTER_COL_NAVN + " = \"\"", null, null, null, ARTER_COL_NAVN + " ASC");
		if (cursor != null)
		{
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Retrieves info from arter about the species where either name or latin name matches the given name
	 *
	 * @param name the name to search for matches of
	 * @return a Cursor from the resulting query. Note that the caller has to take care of closing the cursor
	 */
	public Cursor searchInSpeciesByName(String name)
	{
		// The same pattern is used three times. The middle term compares the name with hyphens
		// removed, so a search for "blackbird" also finds a name stored as "black-bird". The
		// search text itself keeps its hyphens, so a query that contains one matches only through
		// the plain name and the Latin name.
		String pattern = "%" + name + "%";
		Cursor cursor = this.getReadableDatabase().query(ARTER_TABLE,
				new String[]
						{ ARTER_COL_ID, ARTER_COL_NAVN, ARTER_COL_LATINNAVN, ARTER_COL_ALDERSKLASSEID,
								ARTER_COL_KOENKLASSEID, ARTER_COL_AKTIVITETSKLASSSEID },
				ARTER_COL_NAVN + " LIKE ? OR REPLACE ( " + ARTER_COL_NAVN  +", '-', '' ) LIKE ?" + " OR " + ARTER_COL_LATINNAVN + " LIKE ?",
				new String[]{ pattern, pattern, pattern }, null, null, null);
		if (cursor != null)
		{
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Fetches the results of searchInSpeciesByName() and converts them to an ArrayList
	 *
	 * @param name the name queried for
	 * @return the ArrayList with the scpecies matching the query
	 */
	public ArrayList<Species> searchInSpeciesByNameToArray(String name) {
		// Works because searchInSpeciesByName has already moved the cursor to its first row, which
		// getSpeciesFromCursor expects. That helper also closes the cursor.
		return getSpeciesFromCursor(searchInSpeciesByName(name));
	}

	/**
	 * Retrieve a specie from arter based on the ID
	 *
	 * @param id the ID to the queried for
	 * @return the Species based on the ID
	 */
	public Species searchInSpeciesById(String id)
	{
		Cursor cursor = this.getReadableDatabase().query(
				ARTER_TABLE,
				new String[]
						{ ARTER_COL_ID, ARTER_COL_BESKRIVELSESID, ARTER_COL_NAVN, ARTER_COL_LATINNAVN,
								ARTER_COL_ALDERSKLASSEID, ARTER_COL_KOENKLASSEID, ARTER_COL_AKTIVITETSKLASSSEID,
								ARTER_COL_KENDETEGN, ARTER_COL_VARIATION, ARTER_COL_FORVEKSLING, ARTER_COL_BIOLOGI,
								ARTER_COL_LEVESTED, ARTER_COL_HVORNAARSESDEN, ARTER_COL_UDBREDELSE, ARTER_COL_ATLASID, ARTER_COL_GROUPNAME },
				ARTER_COL_ID + " = " + id, null, null, null, null);
		Species foundSpecie = null;
		if (cursor.moveToFirst())
		{
			// The constructor arguments follow the column order of the projection above, so
			// changing one means changing the other.
			foundSpecie = new Species(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
					cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7), cursor.getString(8),
					cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12),
					cursor.getString(13), cursor.getInt(14), cursor.getString(15));
		}

		closeCursor(cursor);
		return foundSpecie;
	}

	/**
	 * Loads the full species rows for the ids in the list and keeps the list's order. The counts
	 * carried by IdAndCount are not used here.
	 */
	public List<Species> orderedLookupInSpeciesByIds(List<IdAndCount> ids)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		//Prepare where clause
		StringBuilder ids_string = new StringBuilder();
		ids_string.append(ARTER_COL_ID).append(" IN (");
		for(int i = 0; i < ids.size(); i++ )
		{
			if(i > 0)
			{
				ids_string.append(",");
			}
			ids_string.append(ids.get(i).getId());
		}
		// Rows whose name is NULL are dropped as well, because NULL != '' is not true.
		ids_string.append(")").append(" AND " + ARTER_COL_NAVN + " != \'\'");

		//Prepare orderBy clause
		StringBuilder orderBy = new StringBuilder();
		// Sorts rows by their position in the input list rather than by id. For ids [42, 7, 19]
		// the clause reads "CASE _id WHEN 42 THEN 0 WHEN 7 THEN 1 WHEN 19 THEN 2 END", so species
		// 42 comes first. Ids with no row, or whose row has an empty name, are left out of the
		// result instead of leaving a gap. An empty list matches no row and is sorted by no CASE,
		// which needs a WHEN.
		orderBy.append("CASE " + ARTER_COL_ID);
		for(int i = 0; i < ids.size(); i++)
		{
			IdAndCount idAndCount = ids.get(i);
			orderBy.append(" WHEN ")
					.append(idAndCount.getId())
					.append(" THEN ")
					.append(i);
		}
		orderBy.append(" END");
		//Do the query and convert the cursor parts to species
		Cursor cursor = db.query(ARTER_TABLE, new String[]
				{ ARTER_COL_ID, ARTER_COL_BESKRIVELSESID, ARTER_COL_NAVN, ARTER_COL_LATINNAVN,
						ARTER_COL_ALDERSKLASSEID, ARTER_COL_KOENKLASSEID, ARTER_COL_AKTIVITETSKLASSSEID,
						ARTER_COL_KENDETEGN,
						ARTER_COL_VARIATION, ARTER_COL_FORVEKSLING, ARTER_COL_BIOLOGI, ARTER_COL_LEVESTED,
						ARTER_COL_HVORNAARSESDEN, ARTER_COL_UDBREDELSE, ARTER_COL_ATLASID, ARTER_COL_GROUPNAME}, ids_string.toString(),
				null,  null, null, ids.isEmpty() ? null : orderBy.toString());

		List<Species> result = new ArrayList<>();
		// A fresh cursor sits before its first row, so moveToNext alone visits every row and
		// leaves an empty result as an empty list.
		while(cursor.moveToNext())
		{
			Species foundSpecie = new Species(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
					cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7), cursor.getString(8),
					cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12),
					cursor.getString(13), cursor.getInt(14), cursor.getString(15));
			result.add(foundSpecie);
		}

		closeCursor(cursor);
		return result;
	}

	/**
	 * Helper method for getting a cursor to an Array. The cursor is expected to be positioned on its first row,
	 * and is closed here.
	 *
	 * @param cursor the cursor
	 * @return the ostensible ArrayList of species
	 */
	private ArrayList<Species> getSpeciesFromCursor(Cursor cursor)
	{
		ArrayList<Species> foundSpecies = new ArrayList<Species>();
		// The empty check has to come first, because the do-while below reads a row before it
		// tests anything, and on an empty cursor those reads would throw.
		if (cursor.getCount() < 1) // Species not exists
		{
			cursor.close();
			return foundSpecies;
		}

		do
		{

			// Columns are found by name, so any projection that includes these six columns works,
			// whatever their order. Columns missing from the cursor throw
			// IllegalArgumentException.
			int ID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			String NAME = cursor.getString(cursor.getColumnIndexOrThrow("Navn"));
			String LATINNAME = cursor.getString(cursor.getColumnIndexOrThrow("LatinskNavn"));
			int ALDERSKLASSE = cursor.getInt(cursor.getColumnIndexOrThrow("AldersklasseID"));
			int KOENSKLASSE = cursor.getInt(cursor.getColumnIndexOrThrow("KoenklasseID"));
			int AKTIVITETSKLASSE = cursor.getInt(cursor.getColumnIndexOrThrow("AktivitetsklasseID"));

			foundSpecies.add(new Species(ID, NAME, LATINNAME, ALDERSKLASSE, KOENSKLASSE, AKTIVITETSKLASSE));

		} while (cursor.moveToNext());
		cursor.close();
		return foundSpecies;

	}
	/*****************************************************************************************************************************/

	public void deleteAllFromMyObservations()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try
		{
			db = this.getWritableDatabase();

			db.delete(OBSERVATION_TABLE, null, null);
		} catch (Exception e)
		{
			Log.e(TAG, "error deleting all observations");
		} finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}

    /**
     * Stores server observations with replace, which overwrites any row with the same id. An id
     * already marked deleted locally is skipped, so a deletion the server has not yet seen is not
     * undone. The deleted ids are loaded once, before the loop, and the connection is closed at
     * the end.
     */
    public void insertIntoObservationsIfNotDeleted(List<Observation> observationsList)
    {
        createObservationTable();
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();

            // One ContentValues is reused for every observation. updateContentValuesForObservation
            // clears it before filling, so no column from an earlier observation carries over.
            ContentValues contentValues = new ContentValues();
            List<Integer> deletedObsIds = getDeletedObservationIds();
            for (Observation o : observationsList)
            {
                //Skip the particular observation if it was deleted before
                if(!deletedObsIds.contains(o.getId()))
                {
                    insertObservationHelper(o, db, contentValues);
                }

            }

        } finally
        {
            if (db != null)
            {
                db.close();
            }
        }
    }

    /**
     * Collects the ids of all observations marked deleted, whether online or offline, by loading
     * full rows and keeping only their ids.
     */
    private List<Integer> getDeletedObservationIds()
    {
        List<Integer> result = new LinkedList<>();
        for(Observation o: getObservationsWhere(OBSERVATION_COL_DELETED+" == 1"))
        {
           result.add(o.getId());
        }
        return result;
    }

	/**
	 * Inserts one observation or overwrites the row with the same id, then closes the connection.
	 */
	public void insertObservation(Observation observation)
	{
		createObservationTable();
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();

			ContentValues contentValues = new ContentValues();
			insertObservationHelper(observation, db, contentValues);

		} finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}
	
	/**
	 * Removes online rows whose id is missing from the given server list. Offline rows, which the
	 * server does not have yet, are kept. For ids 5 and 9 the condition reads "_id NOT IN ( 5, 9 )
	 * AND Offline = 0". An empty list gives "NOT IN (  )", which is true for every row, so every
	 * online row is removed. Online rows marked deleted but missing from the list go too.
	 */
	public void deleteAllOtherOnlineObservations(List<Observation> onlineObservations)
	{
		createObservationTable();
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();

			StringBuilder query = new StringBuilder();
			query.append("( ");
			boolean firstRun = true;

			for (Observation observation : onlineObservations)
			{
				if(!firstRun)
				{
					query.append(", ");
				}
				firstRun = false;
				query.append(observation.getId());
			}
			query.append(" )");

			db.delete(OBSERVATION_TABLE, OBSERVATION_COL_ID + " NOT IN " + query.toString()
					+ " AND " + OBSERVATION_COL_OFFLINE + " = 0"
					, null);

		} finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}
	

	/**
	 * Sets only the flag and keeps the row, so getDeletedObservationIds and
	 * getAllDeletedObservations still see it and listMyObservations leaves it out. ContentValues
	 * stores true as 1, which matches the "== 1" tests.
	 */
	public void markObservationAsDeleted(Observation observation){
		createObservationTable();
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();

			ContentValues contentValues = new ContentValues();
			contentValues.put(OBSERVATION_COL_DELETED, true);

			db.update(OBSERVATION_TABLE, contentValues, OBSERVATION_COL_ID + " == " + observation.getId(), null);

		} finally
		{
			if (db != null)
			{

				db.close();
			}
		}
	}
	
	/**
	 * Deletes the row itself, unlike markObservationAsDeleted, so nothing then stops a later
	 * server list from inserting this id again.
	 */
	public void removeObservation(Observation observation)
	{
		createObservationTable();
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();

			db.delete(OBSERVATION_TABLE, OBSERVATION_COL_ID + " == " + observation.getId(), null);

		} finally
		{
			if (db != null)
			{

				db.close();
			}
		}
	}

	/**
	 * replace works as INSERT OR REPLACE. Because _id is UNIQUE, an existing row with that id is
	 * deleted and the new one inserted, so every column takes the new values.
	 */
	private void insertObservationHelper(Observation observation, SQLiteDatabase db, ContentValues contentValues)
	{
		updateContentValuesForObservation(contentValues, observation);
		db.replace(OBSERVATION_TABLE, null, contentValues);
	}

	/**
	 * Fills every column of the table from the observation. Boolean getters are stored as 1 or 0,
	 * which the readers turn back into booleans with "== 1".
	 */
	private void updateContentValuesForObservation(ContentValues contentValues, Observation observation)
	{
		contentValues.clear();
		contentValues.put(OBSERVATION_COL_ID, observation.getId());
		contentValues.put(OBSERVATION_COL_AKTIVITET_KODE, observation.getSpeciesActivityCode());
		contentValues.put(OBSERVATION_COL_ALDER_KODE, observation.getSpeciesAgeCode());
		contentValues.put(OBSERVATION_COL_ANTAL, observation.getSpeciesCount());
		contentValues.put(OBSERVATION_COL_ART_ID, observation.getSpeciesId());
		contentValues.put(OBSERVATION_COL_BELAEGS_EKSEMPLAR, observation.isBelaegsEksemplar());
		contentValues.put(OBSERVATION_COL_BILLED_URL, observation.getImageUrl());
		contentValues.put(OBSERVATION_COL_BRUGER_FULDE_NAVN, observation.getUserFullName());
		contentValues.put(OBSERVATION_COL_BRUGER_NAVN, observation.getUserName());
		contentValues.put(OBSERVATION_COL_KOEN_KODE, observation.getSpeciesGenderCode());
		contentValues.put(OBSERVATION_COL_KOMMENTAR, observation.getComment());
		contentValues.put(OBSERVATION_COL_LATITUDE, observation.getLatitude());
		contentValues.put(OBSERVATION_COL_LONGITUDE, observation.getLongitude());
		contentValues.put(OBSERVATION_COL_LOKALITET_ID, observation.getObservationLocationId());
		contentValues.put(OBSERVATION_COL_PRAECISION, observation.getAccuracy());
		contentValues.put(OBSERVATION_COL_OFFLINE, observation.isOffline());
		contentValues.put(OBSERVATION_COL_SLOERING, observation.isConcealment());
		contentValues.put(OBSERVATION_COL_OBS_DATO, observation.getObsDate());
		contentValues.put(OBSERVATION_COL_OBS_ADDED_DATE, observation.getAddedDate());
		contentValues.put(OBSERVATION_COL_LAST_UPDATE, observation.getLastUpdate());
		contentValues.put(OBSERVATION_COL_DELETED, observation.isDeleted());
		contentValues.put(OBSERVATION_COL_TAGGING_USER_ID, observation.getTaggingUser());
		contentValues.put(OBSERVATION_COL_TAGGING_USER_NAME, observation.getTaggedUserName());
		contentValues.put(OBSERVATION_COL_UNTAGGED_ID, observation.getUntaggedObservationId());
		contentValues.put(OBSERVATION_COL_QUALITY_VALIDATED, observation.isQualityValidated());
	}

	/**
	 * Rewrites the offline row, found by its old id, with all values of the server copy, new id
	 * included. Unlike most observation methods, it neither creates the table nor closes the
	 * connection.
	 */
	public void updateOfflineObservation(Observation oldOfflineObservation, Observation newOnlineObservation)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		updateContentValuesForObservation(contentValues, newOnlineObservation);

		try{
			db.update(OBSERVATION_TABLE, contentValues, OBSERVATION_COL_ID + " == " + oldOfflineObservation.getId(), null);
		}catch (SQLiteConstraintException e){
			// The new id already exists, so the old offline observation is simply removed
			removeObservation(oldOfflineObservation);
		}
	}
	

	/**
	 * Every observation with Deleted set, online or offline.
	 */
	public List<Observation> getAllDeletedObservations()
	{
		return getObservationsWhere(OBSERVATION_COL_DELETED + " == 1");
	}
	
	/**
	 * Offline observations still waiting for upload, leaving out those already marked deleted.
	 */
	public List<Observation> getOfflineObservations()
	{
		return getObservationsWhere(OBSERVATION_COL_OFFLINE + " == 1" + " AND " + OBSERVATION_COL_DELETED + " == 0");
	}


	/**
	 * Returns the first match, or null. The deleted flag is not checked, so a row marked deleted
	 * is still returned.
	 */
	public Observation getObservationWithId(int obsId){
		List<Observation> observations = getObservationsWhere(OBSERVATION_COL_ID+ "==" + obsId);
		if(!observations.isEmpty()){
			return observations.get(0);
		}
		return null;
	}
	
	/**
	 * Shared reader for the observation lists. It runs the given WHERE text as it is, so callers
	 * pass complete SQL conditions, and maps each row to an Observation. The first twelve values
	 * are read by position in the projection, the rest by column name, and all of them must follow
	 * the parameter order of the Observation constructor.
	 */
	private List<Observation> getObservationsWhere(String whereClause)
	{
		createObservationTable();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(
				OBSERVATION_TABLE,
				new String[]
						{ OBSERVATION_COL_ID, OBSERVATION_COL_AKTIVITET_KODE, OBSERVATION_COL_KOEN_KODE,
								OBSERVATION_COL_ALDER_KODE, OBSERVATION_COL_ANTAL, OBSERVATION_COL_ART_ID,
								OBSERVATION_COL_BELAEGS_EKSEMPLAR, OBSERVATION_COL_BILLED_URL,
								OBSERVATION_COL_BRUGER_FULDE_NAVN, OBSERVATION_COL_BRUGER_NAVN, OBSERVATION_COL_KOMMENTAR,
								OBSERVATION_COL_LOKALITET_ID, OBSERVATION_COL_LATITUDE, OBSERVATION_COL_LONGITUDE,
								OBSERVATION_COL_SLOERING, OBSERVATION_COL_OFFLINE, OBSERVATION_COL_PRAECISION,
								OBSERVATION_COL_OBS_DATO, OBSERVATION_COL_OBS_ADDED_DATE, OBSERVATION_COL_LAST_UPDATE,
								OBSERVATION_COL_DELETED, OBSERVATION_COL_TAGGING_USER_ID,
								OBSERVATION_COL_TAGGING_USER_NAME, OBSERVATION_COL_UNTAGGED_ID, OBSERVATION_COL_QUALITY_VALIDATED },
				whereClause, null, null, null, null);

		List<Observation> observations = new LinkedList<>();
		// The cursor starts before its first row, so this loop visits every row and returns an
		// empty list when none match.
		while (cursor.moveToNext())
		{
			Observation observation = new Observation(
					cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getInt(5), cursor.getInt(6) == 1, cursor.getString(7), cursor.getString(8),
					cursor.getString(9), cursor.getString(10), cursor.getInt(11),
					cursor.getDouble(cursor.getColumnIndexOrThrow(OBSERVATION_COL_LATITUDE)),
					cursor.getDouble(cursor.getColumnIndexOrThrow(OBSERVATION_COL_LONGITUDE)),
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_PRAECISION)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_SLOERING)) == 1,
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_OFFLINE)) == 1,
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_OBS_DATO)),
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_OBS_ADDED_DATE)),
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_LAST_UPDATE)),
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_TAGGING_USER_NAME)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_QUALITY_VALIDATED)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_TAGGING_USER_ID)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_UNTAGGED_ID)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_DELETED)) == 1);
			observations.add(observation);
		}
		closeCursor(cursor);

		return observations;
	}

	/**
	 * Smallest id in the table. With ids -3, 10 and 42 it returns -3. An empty table gives MIN as
	 * NULL, which getInt reads as 0.
	 */
	public int getMinObservationID()
	{
		createObservationTable();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT MIN(" + OBSERVATION_COL_ID + ") FROM " + OBSERVATION_TABLE,null);
		
		try
		{
			if(cursor.moveToNext()){
				return cursor.getInt(0);
			}
		} finally
		{
			closeCursor(cursor);
		}
		
		return 0;
	}
	
	/**
	 * Merges the visible rows of both observation tables into one cursor for display. Each row has
	 * id, obsDate, speciesName, offline, isUntaggedObservation (0 or 1), isTagged and a constant
	 * _id of 1. Android's CursorAdapter needs a column named _id, but here every row gets 1, so
	 * the real key is id. The cursor starts on its first row, and the caller must close it.
	 */
	public Cursor listMyObservations()
	{
		createObservationTable();
		SQLiteDatabase db = this.getReadableDatabase();
        // isTagged takes the untaggedId of an observation and 0 for an untagged row. The LEFT JOIN
        // keeps rows with no matching species, and their speciesName is NULL. Untagged rows have a
        // NULL AddedDateTime, and SQLite sorts NULL lowest, so with DESC they come after all dated
        // observations. The LIMIT caps how many rows come back at all.
        Cursor cursor = db.rawQuery(
                " SELECT id, obsDate, ar." +ARTER_COL_NAVN +" AS speciesName, offline, isUntaggedObservation, isTagged, 1 AS _id "+
				" FROM ( SELECT " + OBSERVATION_COL_ID + " AS id, 0 AS isUntaggedObservation, " + OBSERVATION_COL_OBS_DATO + " AS obsDate, " + OBSERVATION_COL_OBS_ADDED_DATE + " AS AddedDateTime, " +
                        OBSERVATION_COL_ART_ID + " AS speciesId, " + OBSERVATION_COL_OFFLINE + " AS offline, " + OBSERVATION_COL_UNTAGGED_ID + " AS isTagged " +
						" FROM " + OBSERVATION_TABLE + " WHERE " + OBSERVATION_COL_DELETED + " == 0 " +
						" UNION "+
						"  SELECT " + UNTAGGED_OBSERVATION_COL_ID+ " AS id, 1 AS isUntaggedObservation, " + UNTAGGED_OBSERVATION_COL_OBS_DATE + " AS obsDate, NULL AS AddedDateTime, " +
                        UNTAGGED_OBSERVATION_COL_SPECIES_ID + " AS speciesId, " + UNTAGGED_OBSERVATION_COL_OFFLINE +" AS offline, 0 AS isTagged " +
						" FROM " + UNTAGGED_OBSERVATION_TABLE + " WHERE " + UNTAGGED_OBSERVATION_COL_DELETED + " == 0) " +
                " LEFT JOIN " + ARTER_TABLE +" ar "+
                " ON"+ " speciesId" +"="+"ar."+ARTER_COL_ID+ " ORDER BY "+ OBSERVATION_COL_OBS_ADDED_DATE + " DESC LIMIT " + Constants.OBSERVATION_LIST_LENGTH_LIMIT,null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}
		return cursor;
	}

    /**
     * Returns the later of the two newest observation dates as milliseconds. Rows marked deleted
     * count too.
     */
    public long getLatestObservationTime(){
        createObservationTable();
        SQLiteDatabase db = this.getReadableDatabase();
        // Separate sub-selects, so an empty table does not hide the maximum of the other one
        Cursor cursor = db.rawQuery(
                " SELECT (SELECT MAX(" + OBSERVATION_COL_OBS_DATO + ") FROM " + OBSERVATION_TABLE + ") AS obsMaxDate" +
                ", (SELECT MAX(" + UNTAGGED_OBSERVATION_COL_OBS_DATE + ") FROM " + UNTAGGED_OBSERVATION_TABLE + ") AS unObsMaxDate", null);

        if (cursor != null)
        {
            try
            {
                cursor.moveToFirst();
                // MAX compares the stored date texts as strings, so the maximum is the latest date
                // only when the stored format sorts in date order. How a NULL maximum from an
                // empty table is converted is decided by FormatHelper.parseServerDateToMillis.
                String obsMaxDate = cursor.getString(cursor.getColumnIndexOrThrow("obsMaxDate"));
                String unObsMaxDate =cursor.getString(cursor.getColumnIndexOrThrow("unObsMaxDate"));
                long obsMax = FormatHelper.parseServerDateToMillis(obsMaxDate);
                long unObsMax = FormatHelper.parseServerDateToMillis(unObsMaxDate);
                return Math.max(obsMax, unObsMax);
            } finally
            {
                closeCursor(cursor);
            }
        }
        return 0;
    }

    /**
     * Cursor over the non-deleted observations with five columns, ordered by id and already on its
     * first row. The caller must close it.
     */
    public Cursor listAllMyObservations()
	{
		createObservationTable();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(OBSERVATION_TABLE, new String[]
				{ OBSERVATION_COL_ID, OBSERVATION_COL_KOMMENTAR, OBSERVATION_COL_KOEN_KODE,
						OBSERVATION_COL_AKTIVITET_KODE, OBSERVATION_COL_ALDER_KODE, }, OBSERVATION_COL_DELETED
				+ " = " + 0, null, null, null, OBSERVATION_COL_ID + " ASC");
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Same mapping as getObservationsWhere, but for one id. It does not create the table first,
	 * and it returns null when no row has that id, whatever the deleted flag.
	 */
	public Observation searchInObservationsById(int id)
	{

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(
				OBSERVATION_TABLE,
				new String[]
						{ OBSERVATION_COL_ID, OBSERVATION_COL_AKTIVITET_KODE, OBSERVATION_COL_KOEN_KODE,
								OBSERVATION_COL_ALDER_KODE, OBSERVATION_COL_ANTAL, OBSERVATION_COL_ART_ID,
								OBSERVATION_COL_BELAEGS_EKSEMPLAR, OBSERVATION_COL_BILLED_URL,
								OBSERVATION_COL_BRUGER_FULDE_NAVN, OBSERVATION_COL_BRUGER_NAVN, OBSERVATION_COL_KOMMENTAR,
								OBSERVATION_COL_LOKALITET_ID, OBSERVATION_COL_LATITUDE, OBSERVATION_COL_LONGITUDE,
								OBSERVATION_COL_SLOERING, OBSERVATION_COL_OFFLINE, OBSERVATION_COL_PRAECISION,
								OBSERVATION_COL_OBS_DATO, OBSERVATION_COL_OBS_ADDED_DATE, OBSERVATION_COL_LAST_UPDATE,
								OBSERVATION_COL_DELETED, OBSERVATION_COL_TAGGING_USER_ID,
								OBSERVATION_COL_TAGGING_USER_NAME, OBSERVATION_COL_UNTAGGED_ID, OBSERVATION_COL_QUALITY_VALIDATED },
				OBSERVATION_COL_ID + " = " + String.valueOf(id), null, null, null, null);

		Observation foundObservation = null;
		if (cursor.moveToFirst())
		{
			// Latitude and longitude are read here by position, 12 and 13, which depends on the
			// projection order above.
			foundObservation = new Observation(
					cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getInt(5), cursor.getInt(6) == 1, cursor.getString(7), cursor.getString(8),
					cursor.getString(9), cursor.getString(10), cursor.getInt(11), cursor.getDouble(12), cursor.getDouble(13),
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_PRAECISION)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_SLOERING)) == 1,
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_OFFLINE)) == 1,
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_OBS_DATO)),
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_OBS_ADDED_DATE)),
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_LAST_UPDATE)),
					cursor.getString(cursor.getColumnIndexOrThrow(OBSERVATION_COL_TAGGING_USER_NAME)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_QUALITY_VALIDATED)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_TAGGING_USER_ID)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_UNTAGGED_ID)),
					cursor.getInt(cursor.getColumnIndexOrThrow(OBSERVATION_COL_DELETED)) == 1);
		}
		closeCursor(cursor);
		return foundObservation;
	}
	
	/**************************************************************************************************************************************/
	
	// ******************** METHODS FOR UNTAGGED OBSERVATIONS ***********************************//

	public void insertUntaggedObservation(UntaggedObservation untaggedObservation)
	{
		ContentValues contentValues = getContentValuesForUntaggedObservation(untaggedObservation, true);
		SQLiteDatabase db = this.getWritableDatabase();
		db.replace(UNTAGGED_OBSERVATION_TABLE, null, contentValues);
	}

	/**
	 * When includeImageUrl is false, the ImageUrl column is left out. An update then keeps the
	 * stored URL, while a replace would leave it NULL, since replace builds a whole new row.
	 */
	private ContentValues getContentValuesForUntaggedObservation(UntaggedObservation untaggedObservation, boolean includeImageUrl)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(UNTAGGED_OBSERVATION_COL_ID, untaggedObservation.getId());
		contentValues.put(UNTAGGED_OBSERVATION_COL_OBS_DATE, untaggedObservation.getObsDate());
		contentValues.put(UNTAGGED_OBSERVATION_COL_LATITUDE, untaggedObservation.getLatitude());
		contentValues.put(UNTAGGED_OBSERVATION_COL_LONGITUDE, untaggedObservation.getLongitude());
		contentValues.put(UNTAGGED_OBSERVATION_COL_USER_NAME, untaggedObservation.getUserName());
		contentValues.put(UNTAGGED_OBSERVATION_COL_SPECIES_ID, untaggedObservation.getSpeciesGroupeId());
		contentValues.put(UNTAGGED_OBSERVATION_COL_COMMENT, untaggedObservation.getComment());
		contentValues.put(UNTAGGED_OBSERVATION_COL_ACCURACY, untaggedObservation.getAccuracy());
		contentValues.put(UNTAGGED_OBSERVATION_COL_OFFLINE, untaggedObservation.isOffline());
		contentValues.put(UNTAGGED_OBSERVATION_COL_DELETED, untaggedObservation.isDeleted());
		contentValues.put(UNTAGGED_OBSERVATION_COL_LOCATION_ID, untaggedObservation.getLocationId());
		contentValues.put(UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET, untaggedObservation.isPictureUploaded());

		if(includeImageUrl)
			contentValues.put(UNTAGGED_OBSERVATION_COL_IMAGE_URL, untaggedObservation.getImageURL());
		return contentValues;
	}

	/**
	 * Stores a server list of untagged observations as online, with the picture marked uploaded,
	 * and skips ids marked deleted locally. For an id already present, only the data columns are
	 * updated, so the local picture path and its upload flag stay as they are. Otherwise a full
	 * row is inserted. Each row is written on its own, without a transaction.
	 */
	public void insertAllAsOnlineUntaggedObservationsIfNotDeleted(List<UntaggedObservation> untaggedObservations)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		for (UntaggedObservation untaggedObservation : untaggedObservations)
		{
			if(checkIfDeletedUntaggedObservationWithIdExist(untaggedObservation.getId())) continue;

			ContentValues contentValues = getContentValuesForUntaggedObservation(untaggedObservation, true);
			contentValues.put(UNTAGGED_OBSERVATION_COL_OFFLINE, false);
			contentValues.put(UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET, true);

			if (checkIfUntaggedObservationWithIdExist(untaggedObservation.getId()))
			{
				contentValues.remove(UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET);
				contentValues.remove(UNTAGGED_OBSERVATION_COL_IMAGE_URL);
				db.update(UNTAGGED_OBSERVATION_TABLE, contentValues, "_id == " + untaggedObservation.getId(), null);
			}
			else
			{
				db.insert(UNTAGGED_OBSERVATION_TABLE, null, contentValues);
			}
		}
	}
	
	/**
	 * The String id is put unquoted into the WHERE clause, so it has to hold a numeric id. The
	 * result is true when any row, deleted or not, has that id.
	 */
	private boolean checkIfUntaggedObservationWithIdExist(String untaggedObservationId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(UNTAGGED_OBSERVATION_TABLE, new String[] {UNTAGGED_OBSERVATION_COL_ID}, UNTAGGED_OBSERVATION_COL_ID+"="+untaggedObservationId, null, null, null, null);
		
		try
		{
			return cursor.moveToFirst();
		} finally
		{
			closeCursor(cursor);
		}
		
	}

	/**
	 * True only for a row with this id whose Deleted flag is 1.
	 * insertAllAsOnlineUntaggedObservationsIfNotDeleted uses it to avoid restoring an observation
	 * the user removed.
	 */
	private boolean checkIfDeletedUntaggedObservationWithIdExist(String untaggedObservationId)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(UNTAGGED_OBSERVATION_TABLE, new String[] {UNTAGGED_OBSERVATION_COL_ID}, UNTAGGED_OBSERVATION_COL_ID+"="+untaggedObservationId+" AND "+UNTAGGED_OBSERVATION_COL_DELETED+"==1", null, null, null, null);

		try
		{
			return cursor.moveToFirst();
		} finally
		{
			closeCursor(cursor);
		}

	}
	
	/**
	 * Rewrites the whole row from the object, with the picture flag forced to 1 whatever the
	 * object says.
	 */
	public void setUntaggedObservationPictureUploaded(UntaggedObservation untaggedObservation)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues contentValues = getContentValuesForUntaggedObservation(untaggedObservation, true);
		contentValues.put(UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET, true);
		db.replace(UNTAGGED_OBSERVATION_TABLE, null, contentValues);
	}
	
	/**
	 * For a server copy whose picture is not uploaded yet: the row keeps its stored ImageUrl and
	 * gets PictureUploadet 0.
	 */
	public void updateOfflineUntaggedObservationWithoutPicturePath(UntaggedObservation oldOfflineObservation,
			UntaggedObservation newOnlineObservation)
	{
		updateOfflineUntaggedObservationPictureUploaded(oldOfflineObservation, newOnlineObservation, false);
	}
	
	
	/**
	 * Marks the picture as uploaded and sets ImageUrl to a name built from the id, so id 17 gives
	 * "untaggedObs17foto.jpg". Only these two columns change.
	 */
	public void updateUntaggedObservationPictureUploaded(UntaggedObservation untaggedObservation)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET, true);
		contentValues.put(UNTAGGED_OBSERVATION_COL_IMAGE_URL, "untaggedObs" + untaggedObservation.getId() + "foto.jpg");
	
		db.update(UNTAGGED_OBSERVATION_TABLE, contentValues, UNTAGGED_OBSERVATION_COL_ID + " == " + untaggedObservation.getId(), null);
	}
	
	/**
	 * For a server copy whose picture is already uploaded: the new object's URL is stored and the
	 * flag is set to 1.
	 */
	public void updateOfflineUntaggedObservation(UntaggedObservation oldOfflineObservation,
			UntaggedObservation newOnlineObservation)
	{
		updateOfflineUntaggedObservationPictureUploaded(oldOfflineObservation, newOnlineObservation, true);
	}
	
	/**
	 * The flag doubles as includeImageUrl, so the URL is only overwritten once the picture is
	 * uploaded. The row is found by the old offline id and takes all values of the server copy, id
	 * included. If that id is already present, the update throws SQLiteConstraintException and the
	 * offline row is deleted instead, which leaves the existing server row in place.
	 */
	private void updateOfflineUntaggedObservationPictureUploaded(UntaggedObservation oldOfflineObservation,
			UntaggedObservation newOnlineObservation, boolean imageUploaded)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = getContentValuesForUntaggedObservation(newOnlineObservation, imageUploaded);
		contentValues.put(UNTAGGED_OBSERVATION_COL_OFFLINE, false);
		contentValues.put(UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET, imageUploaded);
		try{
			db.update(UNTAGGED_OBSERVATION_TABLE, contentValues, UNTAGGED_OBSERVATION_COL_ID + " == " + oldOfflineObservation.getId(), null);	
		}catch (SQLiteConstraintException e){
			deleteUntaggedObservation(oldOfflineObservation);
		}	
	}

	/**
	 * Empties the untagged table and keeps the connection open.
	 */
	public void deleteAllFromUntaggedObservations()
	{
		SQLiteDatabase db = getWritableDatabase();
        db.delete(UNTAGGED_OBSERVATION_TABLE, null, null);
	}
	
	
	/**
	 * Will delete all online UntaggedObservations except the ids of the given untaggedObservations
	 * 
	 * @param untaggedObservations the untagged observations to keep
	 */
	public void deleteAllOtherOnlineUntaggedObservations(List<UntaggedObservation> untaggedObservations)
	{
		createUntaggedObservationTable(null);
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();

			StringBuilder query = new StringBuilder();
			query.append("( ");
			boolean firstRun = true;

			for (UntaggedObservation untaggedObservation : untaggedObservations)
			{
				if(!firstRun)
				{
					query.append(", ");
				}
				firstRun = false;
				query.append(untaggedObservation.getId());
			}
			query.append(" )");

			// For ids 4 and 11 the condition reads "_id NOT IN ( 4, 11 ) AND Offline = 0". An
			// empty list matches every online row, so all of them are deleted, while offline rows
			// always stay.
			db.delete(UNTAGGED_OBSERVATION_TABLE, UNTAGGED_OBSERVATION_COL_ID + " NOT IN " + query.toString()
					+ " AND " + UNTAGGED_OBSERVATION_COL_OFFLINE + " = 0"
					, null);

		} finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}

	
	/**
	 * Sets Deleted to 1 and closes the connection. The row stays, so later server lists do not
	 * bring it back and listMyObservations hides it.
	 */
	public void markUntaggedObservationAsDeleted(UntaggedObservation untaggedObservation)
	{
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();
			
			ContentValues contentValues = new ContentValues();
			contentValues.put(UNTAGGED_OBSERVATION_COL_DELETED, true);
			
			db.update(UNTAGGED_OBSERVATION_TABLE, contentValues, UNTAGGED_OBSERVATION_COL_ID + " == " + untaggedObservation.getId(), null);
				
		} finally
		{
			if (db != null)
			{

				db.close();
			}
		}
	}
	
	
	/**
	 * Every untagged observation with Deleted set, online or offline.
	 */
	public List<UntaggedObservation> getAllDeletedUntaggedObservations()
	{
		return getUntaggedObservationsWhere(UNTAGGED_OBSERVATION_COL_DELETED + " == 1");
	}
	
	
	/**
	 * Deletes the row and closes the connection. deleteUntaggedObservationWithId does the same but
	 * leaves the connection open.
	 */
	public void removeUntaggedObservation(UntaggedObservation untaggedObservation)
	{
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();
			
			db.delete(UNTAGGED_OBSERVATION_TABLE, UNTAGGED_OBSERVATION_COL_ID + " == " + untaggedObservation.getId(), null);
		} finally
		{
			if (db != null)
			{

				db.close();
			}
		}
	}
	/**
	 * The id is bound as an argument instead of being pasted into the SQL text. A missing id
	 * deletes nothing.
	 */
	public void deleteUntaggedObservationWithId(String id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(UNTAGGED_OBSERVATION_TABLE, UNTAGGED_OBSERVATION_COL_ID + "=?", new String[]{id});
    }

	public void deleteUntaggedObservation(UntaggedObservation untaggedObservation)
	{
        deleteUntaggedObservationWithId(untaggedObservation.getId());
	}

	/**
	 * Only the Offline flag is tested, so rows marked deleted are included.
	 */
	public List<UntaggedObservation> getAllOfflineUntaggedObservations()
	{
		return getUntaggedObservationsWhere(UNTAGGED_OBSERVATION_COL_OFFLINE + " == 1");
	}
	
	/**
	 * Online rows whose picture has not been uploaded yet, including rows marked deleted.
	 */
	public List<UntaggedObservation> getAllUntaggedObservationsWithOfflinePicture()
	{
		return getUntaggedObservationsWhere(UNTAGGED_OBSERVATION_COL_OFFLINE + " == 0" + " AND "+UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET+" == 0");
	}

	/**
	 * Every untagged row not marked deleted, whether online or offline.
	 */
	public List<UntaggedObservation> getAllUntaggedObservations(){
		return getUntaggedObservationsWhere(UNTAGGED_OBSERVATION_COL_DELETED + "== 0");
	}
	
	/**
	 * Every value is read by column name, so the projection order does not matter, but the
	 * argument order must follow the UntaggedObservation constructor. Accuracy is read as a string
	 * even though it is stored as an integer, and SQLite converts it.
	 */
	private List<UntaggedObservation> getUntaggedObservationsWhere(String whereClause)
	{

		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(
				UNTAGGED_OBSERVATION_TABLE,
				new String[]
						{ UNTAGGED_OBSERVATION_COL_ID, UNTAGGED_OBSERVATION_COL_IMAGE_URL, UNTAGGED_OBSERVATION_COL_OBS_DATE, 
							UNTAGGED_OBSERVATION_COL_LATITUDE, UNTAGGED_OBSERVATION_COL_LONGITUDE, UNTAGGED_OBSERVATION_COL_USER_NAME,
							UNTAGGED_OBSERVATION_COL_SPECIES_ID, UNTAGGED_OBSERVATION_COL_COMMENT , UNTAGGED_OBSERVATION_COL_ACCURACY,
							UNTAGGED_OBSERVATION_COL_OFFLINE, UNTAGGED_OBSERVATION_COL_DELETED, UNTAGGED_OBSERVATION_COL_LOCATION_ID,
							UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET
						
						},
						whereClause, null, null, null, null);

		List<UntaggedObservation> untaggedObservations = new LinkedList<>();
		// Starts before the first row, so an empty result gives an empty list.
		while (cursor.moveToNext())
		{
			UntaggedObservation untaggedObservation = new UntaggedObservation(cursor.getString(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_ID)), 
					cursor.getString(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_IMAGE_URL)),
					cursor.getDouble(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_LATITUDE)),
					cursor.getDouble(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_LONGITUDE)),
					cursor.getString(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_ACCURACY)), 
					cursor.getInt(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_OFFLINE)) == 1,
					cursor.getString(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_OBS_DATE)),
					cursor.getString(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_USER_NAME)),
					cursor.getInt(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_SPECIES_ID)),
					cursor.getString(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_COMMENT)),
					cursor.getInt(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_DELETED)) == 1,
					cursor.getInt(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_LOCATION_ID)),
					cursor.getInt(cursor.getColumnIndexOrThrow(UNTAGGED_OBSERVATION_COL_IMAGE_UPLOADET)) == 1);
			
			untaggedObservations.add(untaggedObservation);
		}
		closeCursor(cursor);

		return untaggedObservations;
	}
	
	/**
	 * Returns null both when the id is absent and when its row is marked deleted.
	 */
	public UntaggedObservation getUntaggedObservationWithId(int untaggedId){
		List<UntaggedObservation> untaggedObservations = getUntaggedObservationsWhere(UNTAGGED_OBSERVATION_COL_ID+ "=" + untaggedId+ " AND "+UNTAGGED_OBSERVATION_COL_DELETED+ "== 0");
		if(!untaggedObservations.isEmpty()){
			return untaggedObservations.get(0);
		}
		return null;
	}
	
	/**
	 * Smallest untagged id, 0 for an empty table, since MIN gives NULL and that reads as 0. The
	 * table has to exist, or rawQuery throws.
	 */
	public int getMinUntaggedObservationId()
	{

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT MIN(" + UNTAGGED_OBSERVATION_COL_ID + ") FROM " + UNTAGGED_OBSERVATION_TABLE,null);

		try
		{
			if(cursor.moveToNext()){
				return cursor.getInt(0);
			}
		} finally
		{
			closeCursor(cursor);
		}

		return 0;
	}

	// ******************************** METHODS FOR OBSERVATION LOCATIONS *************************************//
	
	public int getMaxLokalitetsId()
	{
		Cursor cursor = null;
		try
		{
			cursor = this.getReadableDatabase().query(LOKALITETER_TABLE, new String[]{"MAX("+LOKALITETER_COL_ID+")"}, null, null, null, null, null);
			if(cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		}
		finally
		{
			closeCursor(cursor);
		}
		return -1;
	}


	/**
	 * Inserts every location in one transaction with plain INSERT, so existing rows are never
	 * overwritten. A -1 from executeInsert is turned into an exception, which skips
	 * setTransactionSuccessful, so endTransaction rolls back every location inserted so far.
	 */
	public void insertArrayIntoObservationLocation(List<ObservationLocation> lokalitetArray)
	{

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try
		{
			SQLiteStatement stmt = db
					.compileStatement("INSERT INTO lokaliteter (_id, Navn, Latitude, Longitude) VALUES (?, ?, ?, ?)");
			for (ObservationLocation lok : lokalitetArray)
			{
				stmt.bindLong(1, lok.getId());
				// bindString throws for a null name, which also aborts and rolls back the whole
				// batch.
				stmt.bindString(2, lok.getName());
				stmt.bindDouble(3, lok.getLatitude());
				stmt.bindDouble(4, lok.getLongitude());
				if (stmt.executeInsert() == -1)
				{
					throw new RuntimeException("Error insert observations Location");
				}
				stmt.clearBindings();
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void deleteAllFromLokaliteter()
	{
		SQLiteDatabase db = this.getWritableDatabase();
        db.delete(LOKALITETER_TABLE, null, null);
	}

	/**
	 * Parses the four strings as doubles, where bad text throws NumberFormatException, and returns
	 * the locations inside the box lat ± latOffset and lon ± lonOffset as JSON strings. With lat
	 * 55.0 and latOffset 0.1 the clause becomes Latitude BETWEEN 54.9 AND 55.1, and BETWEEN
	 * includes both ends.
	 */
	public JSONArray searchInObservationLocations(String lat, String lon, String latOffset, String lonOffset)
			throws JSONException
	{
		JSONArray result = new JSONArray();
		final double dLat = Double.parseDouble(lat);
		final double dLon = Double.parseDouble(lon);
		final double dLatOffset = Double.parseDouble(latOffset);
		final double dLonOffset = Double.parseDouble(lonOffset);

		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();

			StringBuilder whereClause = new StringBuilder();
			whereClause.append(LOKALITETER_COL_LATITUDE).append(" BETWEEN ").append(dLat - dLatOffset).append(" AND ")
					.append(dLat + dLatOffset).append(" AND ").append(LOKALITETER_COL_LONGITUDE).append(" BETWEEN ")
					.append(dLon - dLonOffset).append(" AND ").append(dLon + dLonOffset);

			cursor = db.query(LOKALITETER_TABLE, new String[]
					{ LOKALITETER_COL_ID, LOKALITETER_COL_NAVN, LOKALITETER_COL_LATITUDE, LOKALITETER_COL_LONGITUDE },
					whereClause.toString(), null, null, null, null);

			if (cursor.moveToFirst())
			{
				do
				{
					JSONObject jObject = new JSONObject();
					jObject.put(LOKALITETER_COL_ID, cursor.getInt(0));
					jObject.put(LOKALITETER_COL_NAVN, cursor.getString(1));
					jObject.put(LOKALITETER_COL_LATITUDE, cursor.getDouble(2));
					jObject.put(LOKALITETER_COL_LONGITUDE, cursor.getDouble(3));
					result.put(jObject.toString());
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			closeCursor(cursor);
		}
		return result;
	}

	/**
	 * Centers the box on center using half the height and width of bounds. When center is the
	 * middle of bounds, the box equals bounds. With north 56 and south 54, latOffset is 1, so a
	 * center at latitude 55 searches 54 to 56. The longitude BETWEEN requires west to be smaller
	 * than east.
	 */
	public List<ObservationLocation> searchInLocations(LatLng center, Bounds bounds)
	{
		//Naive method of finding observationlocations within a given bounds.
		double lon = center.longitude;
		double lat = center.latitude;
		double latOffset = (bounds.getNorth() - bounds.getSouth())/2;
		double lonOffset = (bounds.getEast()-bounds.getWest())/2;

		SQLiteDatabase db = this.getReadableDatabase();

		String whereClause = LOKALITETER_COL_LATITUDE + " BETWEEN " + (lat - latOffset) + " AND " + (lat + latOffset) +
				" AND " + LOKALITETER_COL_LONGITUDE + " BETWEEN " + (lon - lonOffset) + " AND " + (lon + lonOffset);

		Cursor cursor = db.query(LOKALITETER_TABLE, new String[]{
						LOKALITETER_COL_ID, LOKALITETER_COL_NAVN, LOKALITETER_COL_LATITUDE, LOKALITETER_COL_LONGITUDE},
				whereClause, null, null, null, null);

		List<ObservationLocation> result = new LinkedList<>();
		while (cursor.moveToNext())
		{
			result.add(new ObservationLocation(cursor.getInt(0),
					cursor.getString(1),
					cursor.getDouble(2),
					cursor.getDouble(3)));
		}
		// The cursor is closed here directly, once all rows are read.
		cursor.close();

		return result;
	}

	/**
	 * Returns the location with this id, or null when there is none.
	 */
	public ObservationLocation searchInLocationsById(int id)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(
				LOKALITETER_TABLE,
				new String[]
						{ LOKALITETER_COL_ID, LOKALITETER_COL_NAVN, LOKALITETER_COL_LATITUDE, LOKALITETER_COL_LONGITUDE },
				LOKALITETER_COL_ID + " = " + String.valueOf(id), null, null, null, null);

		ObservationLocation foundLocation = null;
		if (cursor.moveToFirst()) {
			foundLocation = new ObservationLocation(cursor.getInt(0),
					cursor.getString(1),
					cursor.getDouble(2),
					cursor.getDouble(3));
		}
		closeCursor(cursor);
		return foundLocation;
	}

    /**
     * Rebuilds one area from its row, or returns null when the id is absent. Polygons and style
     * are stored as JSON and parsed with Gson. The anonymous TypeToken subclass keeps the generic
     * ArrayList<Polygon> type, which a plain class literal would lose.
     */
    public Area getAreaWithId(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                AREA_TABLE,
                null,
                AREA_COL_ID + " = ?", new String[]{ id+"" },
                null, null, null);

        Area area = null;
        if (cursor.moveToFirst())
        {
            int areaId = cursor.getInt(cursor.getColumnIndexOrThrow(AREA_COL_ID));
            String title = cursor.getString(cursor.getColumnIndexOrThrow(AREA_COL_TITLE));
            AreaType areaType = AreaType.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow(AREA_COL_AREA_TYPE)));
            String description = cursor.getString(cursor.getColumnIndexOrThrow(AREA_COL_DESCRIPTION));
            Double min_lon = cursor.getDouble(cursor.getColumnIndexOrThrow(AREA_COL_minLon));
            Double max_lon = cursor.getDouble(cursor.getColumnIndexOrThrow(AREA_COL_maxLon));
            Double min_lat = cursor.getDouble(cursor.getColumnIndexOrThrow(AREA_COL_minLat));
            Double max_lat = cursor.getDouble(cursor.getColumnIndexOrThrow(AREA_COL_maxLat));
            // The first LatLng holds both minimums and the second both maximums, each given
            // latitude first, as LatLng expects.
            Bounds bounds = new Bounds(new LatLng(min_lat, min_lon), new LatLng(max_lat, max_lon));

            Gson gson = new Gson();
            AreaStyle areaStyle = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(AREA_COL_AREA_STYLE)),
                    AreaStyle.class);
            Type polyListType = new TypeToken<ArrayList<Polygon>>() {}.getType();
            List<Polygon> polygons = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(AREA_COL_POLYGONS)),
                    polyListType);
			area = new Area(id, title, areaType, description, polygons, areaStyle, bounds);
        }

        cursor.close();
        return area;
    }

	/**
	 * Overlap test between each stored box and the given one. An area is kept when it starts south
	 * of the given north edge and ends north of the given south edge, and likewise east to west.
	 * For north 56 and south 55, an area from latitude 55.8 to 57 passes (55.8 <= 56 and 57 >=
	 * 55). Areas of type ATLAS are left out.
	 */
	public List<Area> getAreasWithinBounds(Bounds bounds)
	{
		Cursor cursor = this.getReadableDatabase().query(AREA_TABLE, null, AREA_COL_minLat + " <= ? AND " + AREA_COL_maxLat + " >= ? AND " + AREA_COL_minLon + " <= ? AND " + AREA_COL_maxLon + " >= ? AND " + AREA_COL_AREA_TYPE + " != ?", new String[]{
				Double.toString(bounds.getNorth()), Double.toString(bounds.getSouth()),
				Double.toString(bounds.getEast()), Double.toString(bounds.getWest()),
				String.valueOf(AreaType.ATLAS.getCode())
		}, null, null, null);
		return getAreasFromCursor(cursor);
	}

	/**
	 * Same overlap test, but only for areas of the given type, including ATLAS when that type is
	 * asked for.
	 */
	public List<Area> getAreasOfTypeWithinBounds(AreaType type, Bounds bounds)
	{
		Cursor cursor = this.getReadableDatabase().query(AREA_TABLE, null, AREA_COL_minLat + " <= ? AND " + AREA_COL_maxLat + " >= ? AND " + AREA_COL_minLon + " <= ? AND " + AREA_COL_maxLon + " >= ? AND " + AREA_COL_AREA_TYPE + " == ?", new String[]{
				Double.toString(bounds.getNorth()), Double.toString(bounds.getSouth()),
				Double.toString(bounds.getEast()), Double.toString(bounds.getWest()),
				String.valueOf(type.getCode())
		}, null, null, null);
		return getAreasFromCursor(cursor);
	}

	/**
	 * All areas of one type, wherever they lie.
	 */
	public List<Area> getAreasWithType(AreaType type)
	{
		Cursor cursor = this.getReadableDatabase().query(AREA_TABLE, null, AREA_COL_AREA_TYPE + " == ?", new String[]{String.valueOf(type.getCode())}, null, null, null);
		return getAreasFromCursor(cursor);
	}

	/**
	 * Shared mapper for the area queries. It starts from before the first row, builds one Area per
	 * row and closes the cursor. One Gson instance serves every row.
	 */
	private List<Area> getAreasFromCursor(Cursor cursor)
	{
		List<Area> areas = new LinkedList<>();
		Gson gson = new Gson();
		while(cursor.moveToNext())
		{
			int id = cursor.getInt(cursor.getColumnIndexOrThrow(AREA_COL_ID));
			String title = cursor.getString(cursor.getColumnIndexOrThrow(AREA_COL_TITLE));
			AreaType areaType = AreaType.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow(AREA_COL_AREA_TYPE)));
			String description = cursor.getString(cursor.getColumnIndexOrThrow(AREA_COL_DESCRIPTION));
			Double min_lon = cursor.getDouble(cursor.getColumnIndexOrThrow(AREA_COL_minLon));
			Double max_lon = cursor.getDouble(cursor.getColumnIndexOrThrow(AREA_COL_maxLon));
			Double min_lat = cursor.getDouble(cursor.getColumnIndexOrThrow(AREA_COL_minLat));
			Double max_lat = cursor.getDouble(cursor.getColumnIndexOrThrow(AREA_COL_maxLat));
			Bounds bounds = new Bounds(new LatLng(min_lat, min_lon), new LatLng(max_lat, max_lon));

			AreaStyle areaStyle = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(AREA_COL_AREA_STYLE)),
					AreaStyle.class);
			Type polyListType = new TypeToken<ArrayList<Polygon>>() {}.getType();
			List<Polygon> polygons = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(AREA_COL_POLYGONS)),
					polyListType);

			Area area = new Area(id, title, areaType, description, polygons, areaStyle, bounds);
			areas.add(area);
		}

		cursor.close();
		return areas;
	}
}
