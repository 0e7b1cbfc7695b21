package com.braranex.www.chat.core.util;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.utils.CoreUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers of the chat. Firebase keys can't hold '.', so an email is kept with '%' in its
 * place.
 */
public class StringUtil {
    public static String convertPointToPercentage(String email) {
        return email == null ? null : email.replace('.', '%');
    }

    public static String convertPercentageToPoint(String key) {
        return key == null ? null : key.replace('%', '.');
    }

    public static boolean empty(String... values) {
        return CoreUtils.empty((Object[]) values);
    }

    public static String safeString(String text) {
        return CoreUtils.safeString(text);
    }

    /**
     * A room's name is kept as "user/kind/title" (RegisterNewIssueTask): the title is what follows the
     * kind, as it was typed, "/" included.
     */
    public static String getTitle(String name) {
        return name == null ? "" : name.replaceFirst("^\\d+/[^/]*/", "");
    }

    public static Spanned fromHtml(String html) {
        return AndroidUtils.fromHtml(html);
    }

    public static String timestampToString(long timestamp) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(timestamp));
    }

    public static void ocultarTeclado(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
