/*
 * Runs the WebServices client against a backend started once for the class, whose base URL is
 * handed over through a system property before any test calls init. Each test calls init with an
 * interceptor, then follows nonce → register or login → authenticated calls. The tests cover the
 * content served after login, keeping secrets out of request URLs, the error param that separates
 * a wrong password from an unknown email, and a 401 for an unknown cookie. The backend lives
 * across tests, so each test uses its own email.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.model.AuthCookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import backend.BackendStandIn;
import okhttp3.Interceptor;
import retrofit2.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start();
        // Set before any init; the tests expect requests to reach this backend even though init
        // receives another address.
        System.setProperty(WebServices.BASE_URL_PROPERTY, backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static void init() {
        // Pass-through interceptor: forwards each request unchanged.
        WebServices.init((Interceptor) chain -> chain.proceed(chain.request()), "https://backend.example/api/", "escolar");
    }

    @Test
    public void registersLogsInAndReadsTheContent() throws Exception {
        init();
        // Every register or login is given a nonce fetched just before it.
        Response<AuthCookie> registered = WebServices.register(WebServices.getRegisterNonce().body(),
                "Ana Ruiz", "ana@example.com", "Ana Ruiz", "secreta1", "Ana", "Ruiz");
        assertTrue(registered.body().isValid());
        assertEquals("Ana", registered.body().user.firstname);

        AuthCookie login = WebServices.login(WebServices.getLoginNonce().body(), "ana@example.com", "secreta1").body();
        assertTrue(login.isValid());
        assertNull(login.error);

        Contenido contenido = WebServices.getContenido(login).body();
        assertEquals("32", contenido.google_play_last_release);
        assertEquals("Fracciones", contenido.silabus.get(0).cursos.get(0).nombre_curso);
        // Attachment links must point at the backend's files path. For example, a base URL ending
        // in /api/ becomes the same host ending in /files/.
        assertTrue(contenido.silabus.get(0).cursos.get(0).lecciones.get(0).attachments.get(0).link
                .startsWith(backend.baseUrl().replace("/api/", "/files/")));
    }

    @Test
    public void passwordsAndAvatarsTravelInTheBodyNotInTheUrl() throws Exception {
        List<String> urls = new ArrayList<>();
        // Records each request URL before forwarding it, so the loop at the end checks all traffic
        // of this test.
        WebServices.init(chain -> {
            urls.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        }, "https://backend.example/api/", "escolar");
        // The '+' and the space would be altered by URL encoding; the login succeeding with the
        // same string shows it arrived unchanged.
        WebServices.register(WebServices.getRegisterNonce().body(), "Eva Paz", "eva@example.com", "Eva Paz", "clave+9 x", "Eva", "Paz");
        AuthCookie login = WebServices.login(WebServices.getLoginNonce().body(), "eva@example.com", "clave+9 x").body();
        assertTrue(login.isValid());
        // Base64 text containing '+' and '/'; it is decoded below and compared with the bytes
        // served at the returned link.
        String avatar = "/9j/4AAQ++++/9j/4AAQ++++/9j/4AAQ++++/9j/4AAQ++++";
        String link = WebServices.updateUserProfileAvatar(login, avatar).body().datosPerfil.get("avatar");
        try (InputStream stored = new URL(link).openStream()) {
            assertArrayEquals(Base64.getDecoder().decode(avatar), stored.readAllBytes());
        }
        for (String url : urls) {
            // The URL is passed as the message, so a failure shows which request carried the
            // password or avatar.
            assertFalse(url, url.contains("clave") || url.contains("avatar=") || url.contains("4AAQ"));
        }
    }

    @Test
    public void loginErrorsTellAWrongPasswordFromAnUnknownEmail() throws Exception {
        init();
        WebServices.register(WebServices.getRegisterNonce().body(), "Luis Gil", "luis@example.com", "Luis Gil", "clave123", "Luis", "Gil");

        AuthCookie wrong = WebServices.login(WebServices.getLoginNonce().body(), "luis@example.com", "111").body();
        assertFalse(wrong.isValid());
        // error.param names the field at fault: "password" here, "email" for an unregistered
        // address.
        assertEquals("password", wrong.error.param);

        AuthCookie unknown = WebServices.login(WebServices.getLoginNonce().body(), "nadie@example.com", "111").body();
        assertEquals("email", unknown.error.param);
    }

    @Test
    public void aCallWithAnUnknownCookieIsUnauthorized() throws Exception {
        init();
        AuthCookie stale = new AuthCookie();
        stale.cookie = "stale-cookie";
        // Only the HTTP status is checked; the body is not read.
        assertEquals(401, WebServices.getUserInfo(stale).code());
    }
}
