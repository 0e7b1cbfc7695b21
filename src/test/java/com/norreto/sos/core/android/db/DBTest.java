/*
 * Exercises the DB layer under Robolectric with the application context. One test writes an auth
 * cookie and its nested user through a DB instance, closes it, reads it back through the static
 * helpers, then deletes it. Another stores a categoria → curso → leccion → attachment tree and
 * reads it back, including a lookup of the leccion by id. A last check inflates the core
 * scroll_dialog layout. Each storage test opens its own DB with DB.newInstance and closes it once
 * done.
 */
package com.norreto.sos.core.android.db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norreto.sos.core.android.R;
import com.norreto.sos.core.model.Attachment;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.Channel;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    /**
     * Robolectric's application, used both to open the database and to inflate layouts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesAndReadsBackTheAuthCookieWithItsUser() {
        User user = new User();
        user.id = 7;
        user.email = "ana@example.com";
        user.datos_perfil = new HashMap<>();
        user.datos_perfil.put(User.DATO_PERFIL_PAIS, "ES");
        user.issuesPack = new HashMap<>();
        User.IssuePack trial = new User.IssuePack();
        trial.counter = 2;
        user.issuesPack.put(User.ISSUE_PACK_TRIAL, trial);
        Channel channel = new Channel();
        // The only role-bearing value set on the user; the isTutor assertion after the round trip
        // expects it to be kept.
        channel.role = User.ROL_ADMIN;
        user.adminChannels = Collections.singletonList(channel);
        AuthCookie cookie = new AuthCookie();
        cookie.cookie = "ana|123";
        cookie.user = user;

        DB db = DB.newInstance(context);
        assertTrue(db.authCookie.setAuthCookie(cookie));
        // Closing first means the read below goes through the static DB.getAuthCookie path rather
        // than this open instance.
        db.close();

        AuthCookie read = DB.getAuthCookie(context);
        assertEquals("ana|123", read.cookie);
        assertEquals(7, read.user.id);
        assertEquals("ES", read.user.datos_perfil.get(User.DATO_PERFIL_PAIS));
        // The cast unboxes the counter so the numeric assertEquals overload is chosen.
        assertEquals(2, (int) read.user.issuesPack.get(User.ISSUE_PACK_TRIAL).counter);
        assertTrue(read.user.isTutor());

        // A new instance is needed because the previous one was closed above.
        db = DB.newInstance(context);
        db.authCookie.deleteAuthCookie();
        db.close();
        // Both lookups must give null, so deleting the cookie also removes the stored user.
        assertNull(DB.getAuthCookie(context));
        assertNull(DB.getUser(context));
    }

    @Test
    public void storesAndReadsBackTheSilabus() {
        Leccion leccion = new Leccion();
        leccion.id_leccion = 3;
        leccion.nombre_leccion = "Fracciones";
        leccion.acceso_libre = true;
        leccion.channel_name = "Mates";
        Attachment attachment = new Attachment();
        attachment.title = "Ejercicios";
        leccion.attachments = Collections.singletonList(attachment);
        Curso curso = new Curso();
        curso.id_curso = 2;
        curso.service_faq = "faq";
        curso.lecciones = Collections.singletonList(leccion);
        Categoria categoria = new Categoria();
        categoria.id_categoria = 1;
        categoria.supportChannel = "support-mates-1";
        categoria.cursos = Collections.singletonList(curso);

        DB db = DB.newInstance(context);
        // try/finally closes the database even when an assertion fails.
        try {
            assertTrue(db.categoria.setSilabus(Collections.singletonList(categoria)));
            List<Categoria> silabus = db.categoria.getSilabus();
            assertEquals(1, silabus.size());
            assertEquals("support-mates-1", silabus.get(0).supportChannel);
            Curso cursoLeido = silabus.get(0).cursos.get(0);
            assertEquals("faq", cursoLeido.service_faq);
            Leccion leida = cursoLeido.lecciones.get(0);
            assertEquals("Fracciones", leida.nombre_leccion);
            assertEquals("Mates", leida.channel_name);
            assertTrue(leida.acceso_libre);
            assertEquals("Ejercicios", leida.attachments.get(0).title);
            // id_curso was never set on the leccion, so expecting 2 shows that setSilabus records
            // the parent curso's id (2) on each stored leccion.
            assertEquals(2, db.leccion.getLeccion(3).id_curso);
        } finally {
            db.close();
        }
    }

    @Test
    public void inflatesTheCoreScrollDialog() {
        // With a null parent the layout inflates without layout params; only the presence of text1
        // is checked.
        View view = LayoutInflater.from(context).inflate(R.layout.scroll_dialog, null);
        assertNotNull((TextView) view.findViewById(android.R.id.text1));
    }
}
