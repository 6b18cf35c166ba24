// Stand-in for SQLCipher (net.sqlcipher): its native library runs only on Android devices, so this hands on to
// Android's own SQLite (android.database.sqlite). The password is taken and not used for encryption.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
