package com.dalretro.database;

/**
 * The car statistics database (StatStorage).
 */
public interface StatStorageDB {
}
