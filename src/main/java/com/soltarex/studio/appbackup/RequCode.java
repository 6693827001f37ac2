/*
 * Holds one integer request-code constant, delete_app, whose value is 100.
 */
package com.soltarex.studio.appbackup;

public class RequCode {
    public static final int delete_app  = 100;
}
