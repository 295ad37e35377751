/*
 * Wraps one SQLite database holding companies, categories, forms, form replies, a set of
 * frequently used personal fields and an encryption key, with insert, update, delete and select
 * helpers for each table. Each insert, update and delete opens the writable database through the
 * nested SQLiteOpenHelper, runs one statement and closes it. Each select method returns a Cursor
 * already moved to its first row, which the caller must close. Rows are picked either by an
 * integer ID column or by a filename prefix match. Export and Import copy the whole database file
 * to and from a folder on external storage and report the result with a Toast.
 */
package main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBHandler 
{

	private static final String DB_NAME = "signtech.db";

	private static final String TABLE_COMPANIES = "companies";

	private static final String TABLE_CATEGORIES = "categories";
	
	private static final String TABLE_FORMS = "forms";

	private static final String TABLE_FORM_REPLIES = "form_replies";
	
	private static final String TABLE_FREQUENT_FIELDS = "frequent_fields";
	
	private static final String TABLE_ENCRYPTION = "encryption";
	
	static String DB_FILEPATH = "//data//com.ebeeze//databases//signtech.db";

	/**
	 * Raising this value makes the helper run onUpgrade on existing installs, which drops and
	 * recreates every table, so all stored rows are lost.
	 */
	private static final int DB_VERSION = 14;

	/**
	 * Shared by every method; each call reopens the database through it rather than keeping a
	 * connection open.
	 */
	MySQLiteHelper			dbHelper;
	/**
	 * Used to locate the database file in Export and Import and to show Toast messages.
	 */
	Context ctx;

	public DBHandler(Context context) 
	{
		dbHelper	= new MySQLiteHelper(context);
		ctx = context;
	}

	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------
	// ---------------- INSERTS ---------------------------------
	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------

	public void insertCompany(int ID, String name,String description,String short_description,String logo,String address,String phone,String email,String web) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("ID",ID);
		cv.put("name", name);
		cv.put("description", description);
		cv.put("short_description", short_description);
		cv.put("logo", logo);
		cv.put("address", address);
		cv.put("phone", phone);
		cv.put("email", email);
		cv.put("web", web);		
		db.insert(TABLE_COMPANIES, null, cv);
		db.close();
	}

	/**
	 * Removes every company row whose ID equals the argument; when no row matches, nothing changes
	 * and no error is raised.
	 */
	public void deleteCompany(int ID) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_COMPANIES, "ID=" + ID, null);
		db.close();
	}

	public void updateCompany(int ID, String name,String description,String short_description,String logo,String address,String phone,String email,String web) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Writing ID back sets it to the same value the WHERE clause matches, so the row keeps its
		// ID.
		cv.put("ID",ID);
		cv.put("name", name);
		cv.put("description", description);
		cv.put("short_description", short_description);
		cv.put("logo", logo);
		cv.put("address", address);
		cv.put("phone", phone);
		cv.put("email", email);
		cv.put("web", web);				
		db.update(TABLE_COMPANIES, cv, "ID=" + ID, null);
		db.close();
	}

	public void insertForm(int ID, String title,int category_ID, int company_ID, long update_date, String filename,String pdfstr,String upload_URL, String img_thumbnail,int distribution_option,String email) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("ID",ID);
		cv.put("title", title);
		cv.put("category_ID", category_ID);
		cv.put("company_ID", company_ID);
		cv.put("update_date", update_date);
		cv.put("filename", filename);
		cv.put("pdfstruct", pdfstr);
		cv.put("upload_URL", upload_URL);
		cv.put("img_thumbnail", img_thumbnail);
		cv.put("distribution_option",distribution_option);
		cv.put("email",email);
		db.insert(TABLE_FORMS, null, cv);
		db.close();
	}

	public void deleteForm(int ID) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_FORMS, "ID=" + ID, null);
		db.close();
	}


	/**
	 * Changes only the thumbnail of the form with this ID, and only after selectForm(int) shows
	 * that such a row exists; otherwise nothing is written.
	 */
	public void updateForm(int ID,String img_thumbnail) 
	{

		if(selectForm()!=null)
		{
			Cursor c = selectForm(ID);
			if(c.getCount() > 0)
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				ContentValues cv = new ContentValues();
				cv.put("img_thumbnail", img_thumbnail);
				db.update(TABLE_FORMS, cv, "ID="+ ID , null);      
				db.close();
			}
			c.close();
		}
	}

	/**
	 * Overwrites every column of the matching forms rows; a null argument stores NULL in that
	 * column.
	 */
	public void updateForm(int ID, String title,int category_ID, int company_ID, long update_date, String filename,String pdfstr,String upload_URL, String img_thumbnail,int distribution_option,String email) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("ID",ID);
		cv.put("title", title);
		cv.put("category_ID", category_ID);
		cv.put("company_ID", company_ID);
		cv.put("update_date", update_date);
		cv.put("filename", filename);
		cv.put("pdfstruct", pdfstr);
		cv.put("upload_URL", upload_URL);
		cv.put("img_thumbnail", img_thumbnail);
		cv.put("distribution_option",distribution_option);
		cv.put("email",email);
		db.update(TABLE_FORMS, cv, "ID=" + ID, null);
		db.close();
	}

	/**
	 * ID is left out because form_replies assigns it by AUTOINCREMENT; getFormReplyID finds it
	 * later by filename.
	 */
	public void insertFormReply(int form_ID,String title,String filename,long date,int submitted,String signature_image) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("form_ID", form_ID);
		cv.put("title", title);
		cv.put("filename", filename);
		cv.put("date", date);
		cv.put("submitted", submitted);
		cv.put("signature_image", signature_image);
		db.insert(TABLE_FORM_REPLIES, null, cv);
		db.close();
	}

	public void deleteFormReply(int ID) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_FORM_REPLIES, "ID=" + ID, null);
		db.close();
	}


	/**
	 * Deletes by filename prefix, because % is appended to the argument: 'a/b' removes replies for
	 * both 'a/b.pdf' and 'a/b_2.pdf'.
	 */
	public void deleteFormReply(String filename) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_FORM_REPLIES, "filename LIKE ?", new String[] { filename + "%" });
		db.close();
	}
	
	/**
	 * ID only selects the row; it is not put into the ContentValues, so the key stays the same.
	 */
	public void updateFormReply(int ID, int form_ID,String title,String filename,long date,int submitted,String signature_image) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("form_ID", form_ID);
		cv.put("title", title);
		cv.put("filename", filename);
		cv.put("date", date);
		cv.put("submitted", submitted);
		cv.put("signature_image", signature_image);

		db.update(TABLE_FORM_REPLIES, cv, "ID=" + ID, null);
		db.close();
	}
	
	public	android.database.Cursor showAllTables(){
   SQLiteDatabase db = dbHelper.getWritableDatabase();
   
   // LIKE treats _ as any single character and ignores ASCII case, so this lists tables whose
   // names start with PR followed by at least one more character, such as PR_1 or pRx.
   String	mySql = " SELECT name FROM sqlite_master " + " WHERE type='table'" + "                AND name LIKE 'PR_%' ";

    // The returned cursor is not positioned on a row; the caller must move it before reading and
    // close it afterwards.
    return db.rawQuery(mySql, null);

	}

	/**
	 * Sets the submitted flag on every reply whose filename starts with path, so several rows can
	 * change in one call.
	 */
	public void updateFormReplyStatus(String path, int submitted) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("submitted", submitted);

		db.update(TABLE_FORM_REPLIES, cv, "filename LIKE ?", new String[] { path + "%" });     
		db.close();
	}

	public void insertCategory(int ID, String name,String thumbnail) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("ID",ID);
		cv.put("name", name);
		cv.put("thumbnail", thumbnail);	
		db.insert(TABLE_CATEGORIES, null, cv);
		db.close();
	}
	
	/**
	 * The encryption table has no key column constraint, so each call adds another row, and
	 * selectKey returns all of them with the first one current.
	 */
	public void insertKey(int ID, String key) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("ID",ID);
		cv.put("key", key);
		db.insert(TABLE_ENCRYPTION, null, cv);
		db.close();
	}


	public void deleteCategory(int ID) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_CATEGORIES, "ID=" + ID, null);
		db.close();
	}

	public void updateCategory(int ID, String name,String thumbnail) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("ID",ID);
		cv.put("name", name);
		cv.put("thumbnail", thumbnail);				
		db.update(TABLE_CATEGORIES, cv, "ID=" + ID, null);
		db.close();
	}
	
	/**
	 * ID is left to AUTOINCREMENT, so on a fresh table the first call creates row 1, the row that
	 * all the single-field setters below target.
	 */
	public void insertFrequentField(String firstname,String lastname,String email, String address, String phone, int gender, String birth_date) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("firstname",firstname);
		cv.put("lastname", lastname);
		cv.put("email", email);
		cv.put("address", address);
		cv.put("phone", phone);
		cv.put("gender", gender);
		cv.put("birth_date",birth_date);
		db.insert(TABLE_FREQUENT_FIELDS, null, cv);
		db.close();
	}
	
	public void deleteFrequentField(int ID) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_FREQUENT_FIELDS, "ID=" + ID, null);
		db.close();
	}
	
	/**
	 * Gender and birth date are not changed here; they have their own setters below.
	 */
	public void updateFrequentField(int ID, String firstname,String lastname,String email, String address, String phone) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("firstname",firstname);
		cv.put("lastname", lastname);
		cv.put("email", email);
		cv.put("address", address);
		cv.put("phone", phone);				
		db.update(TABLE_FREQUENT_FIELDS, cv, "ID=" + ID, null);
		db.close();
	}
	
	public void updateFrequentFirstName(String firstname) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("firstname",firstname);				
		// The fixed ID 1 keeps a single profile row; if no row with ID 1 exists, the update
		// changes nothing and creates no row.
		db.update(TABLE_FREQUENT_FIELDS, cv, "ID=" + 1, null);
		db.close();
	}
	
	public void updateFrequentLastName(String lastname) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("lastname",lastname);				
		db.update(TABLE_FREQUENT_FIELDS, cv, "ID=" + 1, null);
		db.close();
	}
	
	public void updateFrequentEmail(String email) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("email",email);				
		db.update(TABLE_FREQUENT_FIELDS, cv, "ID=" + 1, null);
		db.close();
	}
	
	public void updateFrequentAddress(String address) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("address",address);				
		db.update(TABLE_FREQUENT_FIELDS, cv, "ID=" + 1, null);
		db.close();
	}
	
	public void updateFrequentPhone(String phone) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("phone",phone);				
		db.update(TABLE_FREQUENT_FIELDS, cv, "ID=" + 1, null);
		db.close();
	}
	
	public void updateFrequentGender(int gender) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("gender",gender);				
		db.update(TABLE_FREQUENT_FIELDS, cv, "ID=" + 1, null);
		db.close();
	}
	
	public void updateFrequentBirth(String birth) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("birth_date",birth);				
		db.update(TABLE_FREQUENT_FIELDS, cv, "ID=" + 1, null);
		db.close();
	}
	
	
	
	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------
	// ---------------- SELECT ---------------------------------
	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------

	public Cursor selectCompany() 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_COMPANIES, null, null, null, null, null, null);
		// moveToFirst lets callers read the first row at once; on an empty table it returns false
		// and getCount() is 0, which callers check before reading.
		c.moveToFirst();
		db.close();
		return c;
	}
	
	public Cursor selectKey() 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_ENCRYPTION, null, null, null, null, null, null);
		c.moveToFirst();
		db.close();
		return c;
	}

	public Cursor selectCategory() 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_CATEGORIES, null, null, null, null, null, null);
		c.moveToFirst();
		db.close();
		return c;
	}

	public	Cursor selectForm() 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_FORMS, null, null, null, null, null, null);
		c.moveToFirst();
		db.close();
		return c;
	}
	
	public Cursor selectFrequentField() 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_FREQUENT_FIELDS, null, null, null, null, null, null);
		c.moveToFirst();
		db.close();
		return c;
	}

	public	Cursor selectForm(String path) 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Prefix match on filename, so 'forms/x' also matches 'forms/x.pdf' and 'forms/x2.pdf'.
		Cursor c = db.query(TABLE_FORMS, null, "filename LIKE ?", new String[] { path + "%" }, null, null, null);
		c.moveToFirst();
		db.close();
		return c;
	}

	public	Cursor selectForm(int form_id) 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// An ID with no matching row gives an empty cursor, not null.
		Cursor c = db.query(TABLE_FORMS, null, "ID=" + form_id, null, null, null, null);
		c.moveToFirst();
		db.close();
		return c;
	}

	public	Cursor selectFormReply(String path) 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_FORM_REPLIES, null,  "filename LIKE ?", new String[] { path + "%" }, null, null, null);
		c.moveToFirst();
		db.close();
		return c;
	}
	
	/**
	 * Returns the ID of the first reply whose filename starts with path, or -1 when none matches;
	 * with several matches, the first row the query returns is used.
	 */
	public int getFormReplyID(String path)
	{
		int ret = -1;
		if (selectFormReply(path) != null)
		{
			Cursor c = selectFormReply(path);
			if (c.getCount() != 0)
			{
				ret = c.getInt(c.getColumnIndex("ID"));
			}
			c.close();
		}
		return ret;
	}

	public	Cursor selectFormReply() 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_FORM_REPLIES, null,  null, null, null, null, null);
		c.moveToFirst();
		db.close();
		return c;
	}

	/**
	 * Copies the live database file byte for byte into a subfolder of external storage, creating
	 * that folder first if it is missing. Nothing happens when the storage root is not writable,
	 * and any exception is shown as a Toast instead of being thrown.
	 */
	public void Export() 
	{
		try 
		{
			File 		sd 			= Environment.getExternalStorageDirectory();
			if (sd.canWrite()) 
			{
				String backupDBPath = "signtech.db";

				File backupDir = new File(Environment.getExternalStorageDirectory() + "//E-beeze");
				if(!backupDir.exists())
				{
					backupDir.mkdir();
				}
				File currentDB = ctx.getDatabasePath(DB_NAME);
				File backupDB = new File(sd + "//E-beeze", backupDBPath);

				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = new FileOutputStream(backupDB).getChannel();
				// FileOutputStream has already truncated the target on opening, so after
				// src.size() bytes are copied from position 0 the backup is an exact copy.
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				Toast.makeText(ctx, backupDB.toString(), Toast.LENGTH_LONG).show();

			}
		} 
		catch (Exception e) 
		{
			Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * True when at least one form's filename starts with path.
	 */
	public boolean isFormExists(String path)
	{
		boolean ret = false;
		if (selectForm(path) != null)
		{
			Cursor c = selectForm(path);
			if (c.getCount() != 0)
				ret = true;
			else
				ret = false;
			c.close();
		}
		return ret;
	}

	/**
	 * Returns signature_image from the first reply matching the path prefix, or the empty string
	 * when none matches; a stored NULL comes back as null.
	 */
	public String getSignatures(String path)
	{
		String ret = "";
		if (selectFormReply(path) != null)
		{
			Cursor c = selectFormReply(path);
			if (c.getCount() != 0)
			{
				ret = c.getString(c.getColumnIndex("signature_image"));
			}
			c.close();
		}
		return ret;
	}
	
	public boolean isFormReplyExists(String path)
	{
		boolean ret = false;
		if (selectFormReply(path) != null)
		{
			Cursor c = selectFormReply(path);
			if (c.getCount() != 0)
				ret = true;
			else
				ret = false;
			c.close();
		}
		return ret;
	}
	
	/**
	 * Reverses Export by overwriting the live database file with the backup from the same external
	 * folder. If the backup is missing, the exception is thrown before the output stream opens, so
	 * the current file is not truncated, and the error is shown as a Toast.
	 */
	@SuppressWarnings("resource")
	public void Import() 
	{
		try 
		{
			File 		sd 			= Environment.getExternalStorageDirectory();
			if (sd.canWrite()) 
			{
				String backupDBPath = "signtech.db";

				File currentDB = ctx.getDatabasePath(DB_NAME);
				File backupDB = new File(sd + "//E-beeze", backupDBPath);
				FileChannel src = new FileInputStream(backupDB).getChannel();
				FileChannel dst = new FileOutputStream(currentDB).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				Toast.makeText(ctx, "Import was successful", Toast.LENGTH_LONG).show();

			}
		} 
		catch (Exception e) 
		{
			Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Creates the schema the first time the database is opened and rebuilds it whenever the
	 * version changes.
	 */
	private class MySQLiteHelper extends SQLiteOpenHelper 
	{
		/**
		 * Field initializers run after the superclass constructor, so building the helper opens
		 * the database at once and runs onCreate or onUpgrade when DBHandler is constructed, not
		 * at the first query.
		 */
		private SQLiteDatabase db = getWritableDatabase();

		public MySQLiteHelper(Context context) 
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COMPANIES
				+ " (ID INTEGER, name VARCHAR(255), description VARCHAR(255), short_description VARCHAR(255), logo VARCHAR(255), address VARCHAR(255), phone VARCHAR(255), email VARCHAR(255), web VARCHAR(255) );");
			// Categories carry both an autoincrement _id and a separately stored ID; the category
			// methods read and write only ID.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORIES
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, name VARCHAR(255), thumbnail VARCHAR(255) );");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FORMS
				+ " (ID INTEGER, title VARCHAR(255), category_ID INTEGER, company_ID INTEGER, update_date BIGINT, filename VARCHAR(255),pdfstruct VARCHAR(255),upload_URL VARCHAR(255), img_thumbnail VARCHAR(255), distribution_option INTEGER, email VARCHAR(255) );");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FORM_REPLIES
				+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, form_ID INTEGER, filename VARCHAR(255), date BIGINT, title VARCHAR(255), submitted INTEGER, signature_image VARCHAR(255) );");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FREQUENT_FIELDS
					+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, firstname VARCHAR(255), lastname VARCHAR(255), email VARCHAR(255), address VARCHAR(255), phone VARCHAR(255), gender INTEGER, birth_date VARCHAR(255) );");
			
			// No key or constraint on this table, so rows written by insertKey accumulate.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ENCRYPTION
					+ " (ID INTEGER, key VARCHAR(255));");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// oldVersion and newVersion are ignored; every upgrade goes straight to an empty copy
			// of the current schema.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMPANIES + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FORMS + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FORM_REPLIES + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FREQUENT_FIELDS + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENCRYPTION + ";");
			this.onCreate(db);

		}
		
		/**
		 * Reads the column names from a one-row query, which reports them even when the table is
		 * empty. Returns null if the query fails, for example for an unknown table.
		 */
		public List <String> GetColumns(SQLiteDatabase db, String tableName) 
		{
	        List <String> columns = null;
	        Cursor c = null;
	        try 
	        {
	            c = db.rawQuery("select * from " + tableName + " limit 1", null);
	            if (c != null) 
	            {
	                columns = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
	            }
	        } 
	        catch (Exception e)
            {
	            e.printStackTrace();
	        } 
	        finally 
	        {
	            if (c != null)
	            {
	                c.close();
	            }
	        }
	        return columns;
		}
		
		/**
		 * Puts delim between consecutive items: ["a","b","c"] with "," gives "a,b,c", and an empty
		 * list gives an empty string.
		 */
		public  String join(List<String> list, String delim) 
		{

		    StringBuilder buf = new StringBuilder();
		    int num = list.size();
		    for (int i = 0; i < num; i++) 
		    {
		        if (i != 0)
		            buf.append(delim);
		        buf.append(list.get(i));
		    }
		    return buf.toString();
		}

	}

}
