/*
 * Wraps a Context so that code using it keeps its data apart from the host app. Directory getters
 * append the subdirectory to the base context's directory. Preference names gain the prefix and a
 * colon. Both database overloads resolve their file through getDatabasePath, so databases also
 * land in the subdirectory.
 */
package orion.hawk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class IsolatedContext extends ContextWrapper {

    public final String prefix;
    public final String subdirectory;

    public IsolatedContext(Context base, String prefix, String subdirectory) {
        super(base);

        this.prefix = prefix;
        this.subdirectory = subdirectory;
    }

    @Override
    public File getCacheDir() {
        // Only getDatabasePath creates its directory; this and the other directory getters just
        // build the path.
        return new File(super.getCacheDir(), subdirectory);
    }

    @Override
    public File getDatabasePath(String name) {
        // For a base path databases/foo.db the parent is databases, so the result is
        // databases/<subdirectory>/foo.db.
        File baseDir = super.getDatabasePath(name).getParentFile();
        File dir = new File(baseDir, subdirectory);
        dir.mkdirs();
        return new File(dir, name);
    }

    @Override
    public File getExternalCacheDir() {
        return new File(super.getExternalCacheDir(), subdirectory);
    }

    @Override
    public File getExternalFilesDir(String type) {
        return new File(super.getExternalFilesDir(type), subdirectory);
    }

    @Override
    public File getFilesDir() {
        return new File(super.getFilesDir(), subdirectory);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // A name of "settings" becomes prefix + ":settings", so it cannot collide with the host's
        // own "settings" file.
        return super.getSharedPreferences(prefix + ":" + name, mode);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The database opens at the path from getDatabasePath, not at the base context's default
        // location.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }

}
