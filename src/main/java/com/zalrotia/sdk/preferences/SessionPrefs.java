/*
 * Persists the logged-in user's Session in the SESSION_PREFERENCES file through a StoreBox proxy
 * cached in a static field. saveSession wipes the stored fields and writes the new ones,
 * getSession rebuilds a Session from them, and clear logs out. The IS_EXIST flag decides whether a
 * session exists at all: getSession returns null and isSession returns false until a save sets it.
 */
package com.zalrotia.sdk.preferences;

import android.content.Context;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.method.RemoveMethod;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.Session;

public class SessionPrefs {
    private static ILoginSession loginSession;

    private static ILoginSession getLoginSession(Context context){
        // Created from the first context passed and reused afterwards, whatever context later
        // calls supply.
        if(loginSession == null) {
            loginSession = StoreBox.create(context, ILoginSession.class);
        }
        return loginSession;
    }

    public static void clear(Context context) {
        // Sets the flag to false rather than removing it, so isSession reads false either way.
        getLoginSession(context).setIsExist(false);
        getLoginSession(context).removeIdKey();
        getLoginSession(context).removeFirstName();
        getLoginSession(context).removeLastName();
        getLoginSession(context).removeEmail();
        getLoginSession(context).removeToken();
    }

    public static void saveSession(Context context, Session session) {
        // Removes leftover values before the new session's fields are written.
        clear(context);
        getLoginSession(context).setIsExist(true);
        getLoginSession(context).setIdKey(session.getId());
        getLoginSession(context).setFirstName(session.getFirstName());
        getLoginSession(context).setLastName(session.getLastName());
        getLoginSession(context).setEmail(session.getEmail());
        getLoginSession(context).setToken(session.getToken());
    }

    public static Session getSession(Context context) {
        Session session = null;
        // The false argument is the value returned when the key has never been written, so a fresh
        // install reports no session.
        if (getLoginSession(context).getIsExist(false)) {
            session = new Session();
            // Fields are copied back one key at a time into a new Session, so the returned object
            // is not the one that was saved.
            session.setId(getLoginSession(context).getIdKey());
            session.setFirstName(getLoginSession(context).getFirstName());
            session.setLastName(getLoginSession(context).getLastName());
            session.setEmail(getLoginSession(context).getEmail());
            session.setToken(getLoginSession(context).getToken());
        }
        return session;
    }

    public static boolean isSession(Context context) {
        return getLoginSession(context).getIsExist(false);
    }

    /**
     * Each field has a getter, setter and remove method bound to one key; the remove methods
     * delete the key instead of writing an empty value.
     */
    @SaveOption(SaveMode.APPLY)
    @FilePreferences("SESSION_PREFERENCES")
    public interface ILoginSession {

        @KeyByString("ID_KEY")
        int getIdKey();

        @KeyByString("ID_KEY")
        @RemoveMethod
        void removeIdKey();

        @KeyByString("ID_KEY")
        void setIdKey(int id);

        @KeyByString("FIRST_NAME_KEY")
        String getFirstName();

        @KeyByString("FIRST_NAME_KEY")
        void setFirstName(String firstName);

        @KeyByString("FIRST_NAME_KEY")
        @RemoveMethod
        void removeFirstName();

        @KeyByString("LAST_NAME_KEY")
        String getLastName();

        @KeyByString("LAST_NAME_KEY")
        void setLastName(String lastName);

        @KeyByString("LAST_NAME_KEY")
        @RemoveMethod
        void removeLastName();

        @KeyByString("EMAIL_KEY")
        String getEmail();

        @KeyByString("EMAIL_KEY")
        void setEmail(String email);

        @KeyByString("EMAIL_KEY")
        @RemoveMethod
        void removeEmail();

        @KeyByString("TOKEN_KEY")
        String getToken();

        @KeyByString("TOKEN_KEY")
        void setToken(String token);

        @KeyByString("TOKEN_KEY")
        @RemoveMethod
        void removeToken();

        @KeyByString("IS_EXIST_KEY")
        boolean getIsExist(boolean defaultValue);

        @KeyByString("IS_EXIST_KEY")
        void setIsExist(boolean isExist);

        @KeyByString("IS_EXIST_KEY")
        @RemoveMethod
        void removeIsExist();
    }
}
