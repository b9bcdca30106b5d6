package com.landania.android.univelo.database;

import android.database.sqlite.SQLiteDatabase;

import com.landania.android.univelo.Application;
import com.landania.android.univelo.model.gen.DaoMaster;
import com.landania.android.univelo.model.gen.DaoSession;

import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Database manager giving the DAO session of the stations database
 * 
 * The database file is the one copied by the DatabaseUpdater, opened on the first use.
 *
 */
public class DatabaseManager {
	
	public static final String DATABASE_NAME = "stations.db";
	
	/**
	 * Created on the first getInstance call. AppTestBase resets this field by reflection so each
	 * test gets a new session.
	 */
	private static DatabaseManager instance;
	
	private DaoSession session;
	
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}
	
	/**
	 * Open the database file as it is, without the schema check of an open helper
	 * 
	 * Entities are not cached by the session: each load reads the stored stations states.
	 * 
	 * @return The DAO session
	 */
	public synchronized DaoSession getSession() {
		if (session == null) {
			// No create flag is passed, so this throws if the file does not exist yet. The session
			// then stays null and the next call tries again.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					Application.getInstance().getDatabasePath(DATABASE_NAME).getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			session = new DaoMaster(db).newSession(IdentityScopeType.None);
		}
		return session;
	}
}
