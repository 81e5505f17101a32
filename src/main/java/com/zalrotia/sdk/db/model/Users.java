package com.zalrotia.sdk.db.model;

import android.content.Context;
import android.util.Base64;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.utils.FileUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import restmodule.models.Session;

/**
 * Модель пользователя.
 * Описывает зарегестрированного пользователя ZalroTia
 */
@Table(name = "users", id = "_id")
public class Users extends Model {

    private static final int PASSWORD_ITERATIONS = 100000;

    @Column(name = "user_id")
    private int userId;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "authentication_token")
    private String token;

    @Column(name = "email")
    private String email;

    @Column(name = "hash")
    private String hash;
    
    @Column(name = "is_login")
    private boolean isLogin;

    public Users() {
        isLogin = false;
    }

    /**
     * Функция возвращает внутренний ID пользователя
     * @return  ID пользователя
     */
    public int getUserId() {
        return userId;
    }

    /**
     * Функция устанавливает внутренний ID пользователя<br/>
     * @param userId ID пользователя
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Функция возвращает email пользователя<br/>
     * @return  email пользователя
     */
    public String getEmail() {
        return email;
    }

    /**
     * Функция устанавливает email пользователя
     * @param email email пользователя
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Функция возвращает auth_token
     * @return последний auth_token пользователя
     */
    public String getToken() {
        return token;
    }

    /**
     * Функция устанавливает auth_token
     * @param token устанавливаемый auth_token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Функция возвращает фамилию пользователя
     * @return фамилию пользователя
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Функция устанавливает фамилию пользователя
     * @param lastName фамилию пользователя
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Функция возвращает имя пользователя
     * @return  имя пользователя
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Функция устанавливает имя пользователя
     * @param firstName устанавливаемое имя пользователя
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Функция возвращает захешированное значение<br/>
     * *захешированное значение пароля
     * @return захешированное значение пароля
     */
    public String getHash() {
        return hash;
    }

    /**
     * Функция устанавливает захешированное значение
     * @param hash устанавливаемое захешированное значение
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Функция возвращает: произошел ли логин в аккаунт
     * @return {@code true}, если вход был произхведен в аккаунт
     */
    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Функция устанавливает зашли ли в аккаунт
     * @param isLogin одобрен/не одобрен вход
     */
    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    /**
     * Функция обновляет или создает пользователя по данным сессии<br>
     * Используется при входе в аккаунт пользователя
     * @param session объект сессии
     * @param password введенный пароль
     * @return пользователь
     */
    public static Users updateUserBySession(Session session, String password) {
        Users user;
        user = new Select().from(Users.class).where("email=?", session.getEmail()).executeSingle();
        if (user != null) {
            user.setUserId(session.getId());
            user.setEmail(session.getEmail());
            user.setFirstName(session.getFirstName());
            user.setLastName(session.getLastName());
            user.setHash(hashPassword(password));
            user.setToken(session.getToken());
            user.setLogin(true);
            user.save();
        } else {
            user = new Users();
            user.setUserId(session.getId());
            user.setEmail(session.getEmail());
            user.setFirstName(session.getFirstName());
            user.setLastName(session.getLastName());
            user.setHash(hashPassword(password));
            user.setToken(session.getToken());
            user.setLogin(true);
            user.save();
        }
        return user;
    }

    /**
     * Функция необходима для проверки текущего логина/пароля.
     * Функция узнает есть ли в базе введенные логин и пароль
     * @param email введенный email
     * @param password введенный пароль
     * @return сессия пользователя в случае, если логин/пароль правильный, иначе - {@code null}
     */
    public static Session checkUser(String email, String password) {
        Session session = null;
        Users user = new Select().from(Users.class).where("email=? and hash=?", email, FileUtils.getMD5Hash(password))
                .executeSingle();
        if (user == null) {
            // A salted hash cannot be matched in the query, so it is checked against the user's row.
            user = new Select().from(Users.class).where("email=?", email).executeSingle();
            if (user != null && !isPasswordHash(user.getHash(), password)) user = null;
        }
        if (user != null) {
            session = new Session();
            session.setId(user.getUserId());
            session.setEmail(user.getEmail());
            session.setToken(user.getToken());
            session.setFirstName(user.getFirstName());
            session.setLastName(user.getLastName());
        }
        return session;
    }

    /**
     * Stores the password as salted PBKDF2, "pbkdf2$iterations$salt$hash" (salt and hash in
     * Base64), so a copy of the database gives no plain digest to brute-force.
     */
    private static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return "pbkdf2$" + PASSWORD_ITERATIONS + "$" + Base64.encodeToString(salt, Base64.NO_WRAP) + "$"
                + Base64.encodeToString(pbkdf2(password, salt, PASSWORD_ITERATIONS), Base64.NO_WRAP);
    }

    /**
     * True when hash is the PBKDF2 form of password. An MD5 hash stored earlier is matched by
     * checkUser's query instead.
     */
    private static boolean isPasswordHash(String hash, String password) {
        String[] parts = hash == null ? new String[0] : hash.split("\\$");
        if (parts.length != 4 || !parts[0].equals("pbkdf2")) return false;
        byte[] expected = Base64.decode(parts[3], Base64.NO_WRAP);
        byte[] salt = Base64.decode(parts[2], Base64.NO_WRAP);
        return MessageDigest.isEqual(expected, pbkdf2(password, salt, Integer.parseInt(parts[1])));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 160);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Функция приводит сессию к текущему пользователю<br/>
     * @param session сессия пользователя
     * @return пользователь, если найден, иначе {@code null}
     */
    public static Users getUserBySession(Session session) {
        Users user = null;
        if(session != null) {
            user = new Select().from(Users.class).where("user_id=?", session.getId()).executeSingle();
        }
        return user;
    }

    /**
     * Функция проверяет: зашел ли пользователь в аккаунт.
     * @param session сессия пользователя
     * @return {@code true}, если вход был произошел
     */
    public static boolean isUserLoginBySession(Session session) {
        boolean isLogin = false;
        if (session != null) {
            Users user = new Select().from(Users.class).where("user_id=?", session.getId()).executeSingle();
            if (user != null && user.isLogin()) {
                isLogin = true;
            }
        }
        return isLogin;
    }

    /**
     * Функция проверяет логин для отдельного файла<br/>
     * @param user пользователь, от чьего имени была создана демонстрация
     * @param session сессия пользователя
     * @return {@code true}, если пользователь совпадает
     */
    public static boolean checkFileLogin(Users user, Session session) {
        return user != null && user.getUserId() == session.getId();
    }

    /**
     * Функция убирает зарегестрированного пользователя из активных
     * @param session сессия пользователя
     */
    public static void removeUser(Session session) {
        Users user = new Select().from(Users.class).where("email=?", session.getEmail()).executeSingle();
        if (user != null) {
            user.setLogin(false);
            user.save();
        }
    }

    /**
     * Функция получает пользователя текущей сохраненной сессии
     * @param context - Context
     * @return пользователь
     */
    public static Users getCurrentUserLogin(Context context) {
        return getUserBySession(SessionPrefs.getSession(context));
    }

    /**
     * Функция возвращает список тикетов, относящихся к данному аккаунту
     * @return список тикетов
     */
    public List<Claims> getClaims() {
        return getMany(Claims.class, "Users");
    }

}
