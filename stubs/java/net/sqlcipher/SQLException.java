// Stand-in for SQLCipher (net.sqlcipher): its native library runs only on Android devices, so this hands on to
// Android's own SQLite (android.database.sqlite). The password is taken and not used for encryption.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SQLException() {
        super();
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
