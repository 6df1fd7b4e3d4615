/*
 * Holds the shared key string "username".
 */
package app.controlcenter;

public class UserConstants {
    public final static String USERNAME_KEY = "username";
}
