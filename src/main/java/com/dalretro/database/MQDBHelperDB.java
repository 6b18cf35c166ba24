package com.dalretro.database;

/**
 * The per-user message database (MQDBHelper).
 */
public interface MQDBHelperDB {
}
