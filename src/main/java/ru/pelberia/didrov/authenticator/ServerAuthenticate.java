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
     * @param login      логин или идентификатор пользователя
     * @param isId       true если вход по идентификатору, false - по логину
     * @param password   пароль пользователя
     * @return AuthResult Результат авторизации (идентификаторы и имя пользователя)
     */
    public AuthResult userSignIn(final Context ctx, final String login, final boolean isId, final String password) throws Exception;

    /**
     * Регистрация нового пользователя
     *
     * @param ctx         Контекст
     * @param login       логин пользователя
     * @param password    Пароль пользователя
     * @param confirm     Повтор пароля
     * @param email       E-mail пользователя
     * @param captchaCode Код с картинки
     * @param captchaHash Идентификатор картинки
     * @return AuthResult Результат авторизации (идентификаторы и имя пользователя)
     */
    public AuthResult userSignUp(final Context ctx, final String login, final String password, final String confirm, final String email, final String captchaCode, final String captchaHash) throws Exception;

    /**
     * Авторизация по oAuth токену
     *
     * @param ctx        Контекст
     * @param url        адрес возврата с oAuth-сервиса
     * @return AuthResult Результат авторизации
     */
    public AuthResult userOAuth(final Context ctx, final String url) throws Exception;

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
