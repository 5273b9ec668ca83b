// Stand-in for the swordfish framework's DbException: a database operation failed.
package com.bratavik.framework.swordfish.exception;

public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
