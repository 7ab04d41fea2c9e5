package ru.pelberia.didrov.authenticator;

import android.content.Context;

/**
 * Server-side sign-in, sign-up and OAuth calls; each may throw on any failure and returns an
 * AuthResult.
 */
public interface ServerAuthenticate {

    /**
     * Авторизация пользователя
     *
     * @param ctx        Контекст
     * @param login      логин пользователя
     * @param signUp     true если регистрация, false - авторизация
     * @param oauthToken oAuthтокен
     * @return AuthResult Результат авторизации (идентификаторы и имя пользователя)
     */
    public AuthResult userSignIn(final Context ctx, final String login, final boolean signUp, final String oauthToken) throws Exception;

    /**
     * Регитсрация нового пользователя
     *
     * @param ctx      Контекст
     * @param login    логин пользователя
     * @param email    E-mail пользователя
     * @param password Пароль пользователя
     * @param lastName Фамилиля пользователя
     * @return AuthResult Результат авторизации (идентификаторы и имя пользователя)
     */
    public AuthResult userSignUp(final Context ctx, final String login, final String email, final String password, final String lastName, final String sId, final String uId) throws Exception;

    /**
     * Авторизация по oAuth токену
     *
     * @param ctx        Контекст
     * @param oauthToken oAuthтокен
     * @return AuthResult Результат авторизации
     */
    public AuthResult userOAuth(final Context ctx, final String oauthToken) throws Exception;

    /**
     * Plain holder with public mutable fields; any field may be left null by an implementation.
     */
    class AuthResult {
        public String login;
        public String password;
        public String avatar;
        public String sId;
        public String uId;
    }

}
