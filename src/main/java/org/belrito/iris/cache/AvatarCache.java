/*
 * Keeps contact avatars in a 64-entry in-memory LRU cache backed by AVATAR rows that point at
 * image files. put always fills memory, and it records a row only when a file path is given. get
 * tries memory first, then rebuilds the drawable from the row's file and caches it. evict drops
 * the memory entry and, when asked, the row. The database is reached through the application
 * context, which must be an IrisApp.
 */
package org.belrito.iris.cache;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Avatar;
import org.belrito.iris.datamodel.db.AvatarDao;

import java.io.File;

/**
 * Avatars by contact id: drawables in memory, and the file each was saved to in the AVATAR table,
 * so that a later start reads them back from disk.
 */
public class AvatarCache {

    private static AvatarCache instance;

    private final Context context;
    /**
     * sizeOf is not overridden, so the cache counts entries. Putting a 65th distinct key evicts
     * the least recently used drawable.
     */
    private final LruCache<String, BitmapDrawable> memory = new LruCache<>(64);

    private AvatarCache(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized AvatarCache getInstance(Context context) {
        if (instance == null) {
            instance = new AvatarCache(context);
        }
        return instance;
    }

    private AvatarDao dao() {
        return ((IrisApp) context).getDatabase().getSession().getAvatarDao();
    }

    /**
     * A drawable without a file is kept in memory only.
     */
    public void put(String key, BitmapDrawable drawable, String path, String mimeType, Long size) {
        if (key == null || drawable == null) {
            return;
        }
        memory.put(key, drawable);
        if (path != null) {
            dao().insertOrReplace(new Avatar(key, path, mimeType, size, System.currentTimeMillis()));
        }
    }

    public BitmapDrawable get(String key) {
        if (key == null) {
            return null;
        }
        BitmapDrawable drawable = memory.get(key);
        if (drawable == null) {
            Avatar avatar = dao().load(key);
            // A missing row, a null path or a deleted file gives null. The row itself is left in
            // place.
            if (avatar != null && avatar.getPath() != null && new File(avatar.getPath()).exists()) {
                drawable = new BitmapDrawable(context.getResources(),
                        BitmapFactory.decodeFile(avatar.getPath()));
                memory.put(key, drawable);
            }
        }
        return drawable;
    }

    public void evict(String key, boolean fromDisk) {
        memory.remove(key);
        if (fromDisk) {
            // Removing the row as well means a later get cannot reload the avatar from its file.
            dao().deleteByKey(key);
        }
    }
}
