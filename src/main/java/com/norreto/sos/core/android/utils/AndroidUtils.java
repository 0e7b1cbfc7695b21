/*
 * Static helpers for Android UI and intents: HTML text that keeps line breaks, hiding the soft
 * keyboard, a share chooser limited to listed packages, alert dialogs with an accept button,
 * focus-driven scrolling, dp conversion, and opening the store page or a local file in another
 * app. Several helpers catch failures, report them to Crashlytics and logcat, and fall back to a
 * default value, a plain chooser or a toast instead of throwing.
 */
package com.norreto.sos.core.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.android.BuildConfig;
import com.norreto.sos.core.android.R;
import com.norreto.sos.core.utils.CoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidUtils {

    private static final String TAG = "AndroidUtils";
    /**
     * @param currencyCode Código a resolver
     * @param defaultValue Valor devuelto si ocurre un error
     */
    public static String getCurrencyCode(String currencyCode, String defaultValue) {
        // Any exception from the conversion, not only an unknown code, yields defaultValue after
        // being reported.
        try {
            return CoreUtils.getCurrencyCode(currencyCode);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(TAG, e.getMessage(), e);
            return defaultValue;
        }
    }

    /**
     * Una versión mejorada y portada de Html.fromHtml que conserva saltos de línea y tabulaciones
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        // Carriage returns go first so a CRLF pair becomes one break: "a\r\nb" turns into "a<br
        // />b". Newlines become <br /> so they survive HTML parsing, which treats raw newlines as
        // plain whitespace. A null source throws here.
        String noSalto_preservaException = source.replaceAll("\\r", "");
        noSalto_preservaException = noSalto_preservaException.replaceAll("\\n", "<br />");
        noSalto_preservaException = noSalto_preservaException.replaceAll("\\t", "&#09;");
        // Android N added the mode flag and deprecated the one-argument form, hence the branch;
        // legacy mode matches the older parsing on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(noSalto_preservaException, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(noSalto_preservaException);
        }
    }

    /**
     * Returns the parsed text with tags dropped; a <br /> made from a source newline comes back as
     * a newline character.
     */
    public static String clearHtml(String source) {
        return fromHtml(source).toString();
    }

    /**
     * Elimina etiquetas html y saltos de línea
     *
     * @param html
     * @param trim No se usa
     */
    public static String clearHtml(String html, boolean trim) {
        // Every newline is deleted, including those from source newlines and <br /> tags, so
        // "a\nb" yields "ab" with no space between.
        String noHTMLString = fromHtml(html).toString();
        return noHTMLString.replaceAll("\n", "");
    }

    /**
     * Usaremos el token de la ventana sobre la que se encuentra la vista con el foco
     */
    public static boolean ocultarTeclado(Activity activity) {
        // getCurrentFocus is null when no view has focus, and the overload then returns false
        // without touching the keyboard.
        return ocultarTeclado(activity, activity.getCurrentFocus());
    }

    /**
     * Usaremos el token de la ventana sobre la que se encuentra {@link View}
     */
    public static boolean ocultarTeclado(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Returns whether the keyboard was actually hidden; flag 0 hides it even if the user
            // opened it explicitly.
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            return false;
        }
    }

    /**
     * {@link #createChooserExcludingPackage(android.content.Context, android.content.Intent, java.util.List)}
     */
    public static Intent createChooserExcludingPackage(Context context, Intent intent) {
        // The allowed package list comes from the build configuration.
        return createChooserExcludingPackage(context, intent, Arrays.asList(BuildConfig.APPS_COMPARTIR));
    }

    /**
     * Crea un {@link Intent} chooser limitado a las aplicaciones de la lista
     */
    public static Intent createChooserExcludingPackage(Context context, Intent intent, List<String> apps) {

        // The result offers only activities whose package is in apps, and falls back to a plain
        // chooser over all handlers when nothing resolves or nothing matches.
        final PackageManager pm = context.getPackageManager();
        // Flags 0 lists every activity that can handle the intent, not only those in the default
        // category.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        final int size = activities.size();

        if (size == 0) {
            // No app default found, show the chooser
            return Intent.createChooser(intent, "Compartir");
        }

        List<Intent> targetedShareIntents = new ArrayList<>(size);

        for (int j = 0; j < size; j++) {

            ResolveInfo app = activities.get(j);
            String packageName = app.activityInfo.packageName;

            // An app with several matching activities gets one entry for each of them.
            if (apps.contains(packageName)) {

                final CharSequence label = app.loadLabel(pm);
                final int icon = app.getIconResource();
                // Each entry copies the intent with the app's label and icon, and the explicit
                // component makes it launch exactly that activity.
                LabeledIntent targetedShareIntent = new LabeledIntent(intent, packageName, label, icon);
                targetedShareIntent.setComponent(new ComponentName(packageName, app.activityInfo.name));
                targetedShareIntents.add(targetedShareIntent);

            }

        }

        if (targetedShareIntents.isEmpty()) {
            // No app default found, show the chooser
            return Intent.createChooser(intent, "Compartir");
        }

        // The first match becomes the chooser's main target and the rest go in
        // EXTRA_INITIAL_INTENTS: with three matches one is the main intent and two are extras, and
        // with one match no extra is added.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Compartir");

        int extraCount = targetedShareIntents.size();
        if (extraCount > 0) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[extraCount]));
        }

        return chooserIntent;

    }

    /**
     * {@link #mostrarMensaje(android.content.Context, String, String)}
     */
    public static AlertDialog mostrarErrorConexion(Context context) {
        // Every message and error overload below ends in the four-argument mostrarMensaje.
        return mostrarMensaje(context, context.getString(R.string.error_conexion_titulo), context.getString(R.string.error_conexion_msg));
    }

    public static AlertDialog mostrarError(Context context, @StringRes int messageId) {
        return mostrarMensaje(context, context.getString(R.string.error), context.getString(messageId));
    }

    public static AlertDialog mostrarError(Context context, @StringRes int messageId, DialogInterface.OnClickListener onClickListener) {
        return mostrarMensaje(context, context.getString(R.string.error), context.getString(messageId), onClickListener);
    }

    public static AlertDialog mostrarError(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        return mostrarMensaje(context, context.getString(R.string.error), message, onClickListener);
    }

    public static AlertDialog mostrarError(Context context, String message) {
        return mostrarMensaje(context, context.getString(R.string.error), message);
    }

    public static AlertDialog mostrarMensaje(Context context, @StringRes int messageId) {
        return mostrarMensaje(context, null, context.getString(messageId));
    }

    public static AlertDialog mostrarMensaje(Context context, String message) {
        return mostrarMensaje(context, null, message);
    }

    public static AlertDialog mostrarMensaje(Context context, String title, String message) {
        return mostrarMensaje(context, title, message, null);
    }

    public static AlertDialog mostrarMensaje(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // A null title leaves the dialog untitled, as in the message-only overloads.
        if (title != null) {
            builder.setTitle(title);
        }
        // With a null listener the accept button only dismisses the dialog.
        builder.setPositiveButton(R.string.aceptar, onClickListener);
        // show builds and displays the dialog at once, returning it so the caller can dismiss it
        // later.
        return builder.show();
    }

    public static AlertDialog mostrarMensajeScrollHtml(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        // The layout must contain a TextView with id android.R.id.text1; the message goes through
        // fromHtml, so its newlines show as line breaks.
        View scrollView = LayoutInflater.from(context).inflate(R.layout.scroll_dialog, null);
        TextView textView = (TextView) scrollView.findViewById(android.R.id.text1);
        textView.setText(AndroidUtils.fromHtml(message));
        builder.setView(scrollView);
        builder.setPositiveButton(R.string.aceptar, onClickListener);
        return builder.show();
    }

    public static View.OnFocusChangeListener getOnFocusScrollListener(final ScrollView scrollView) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    // Posting defers the scroll to a later pass of the UI loop, after the current
                    // focus change has been handled.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The target is the bottom coordinate of the focused view's parent
                                // plus 16 dp; a parent that is not a View, or any other failure,
                                // is silently skipped.
                                scrollView.smoothScrollTo(0, ((View) v.getParent()).getBottom() + AndroidUtils.dpToPixels(scrollView.getContext(), 16));
                            } catch (Exception e) {
                                // Se ignora
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * @param context
     * @param dp
     * @return valor en pixeles
     */
    public static int dpToPixels(Context context, int dp) {
        // applyDimension multiplies by the display density and the cast truncates: 3 dp at density
        // 1.5 is 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String getGooglePlayLink(Context context) {
        final String packageName = context.getPackageName();
        // Web address of this app's store page, used when the store app cannot be opened.
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static void startGooglePlayAppInfo(Context context) {
        final String packageName = context.getPackageName();
        // Si no está instalada la tienda se abre la página web
        try {
            // The market scheme opens the store app directly; if no activity handles it,
            // ActivityNotFoundException switches to the web address.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // NEW_TASK lets the activity start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getGooglePlayLink(context)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Abre un fichero en una aplicación externa
     *
     * @param context  {@link Context}
     * @param filePath Ruta del fichero
     * @param mimeType Tipo de dato
     */
    public static void openFile(Context context, String filePath, String mimeType) {
        File fichero = new File(filePath);
        // The mime type is checked before the file's existence; each failure reports a
        // RuntimeException to Crashlytics, shows a toast and opens nothing.
        if (CoreUtils.empty(mimeType)) {
            Crashlytics.logException(new RuntimeException("Tipo de fichero desconocido"));
            Toast.makeText(context, "Tipo de fichero desconocido", Toast.LENGTH_SHORT).show();
        } else if (!fichero.exists()) {
            Crashlytics.logException(new RuntimeException("No se encuentra el fichero"));
            Toast.makeText(context, "No se encuentra el fichero", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The authority is the package name plus .provider and must match a FileProvider
                // declared for the app; a file outside its configured paths makes getUriForFile
                // throw, which the generic catch handles.
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", fichero);
                Intent target = new Intent(Intent.ACTION_VIEW);
                target.setDataAndType(uri, mimeType);
                // The read grant lets the receiving app open the content URI, and NO_HISTORY keeps
                // the viewer out of the back stack once the user leaves it.
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(target);
            } catch (ActivityNotFoundException e) {
                // This catch must come before the generic one, since ActivityNotFoundException is
                // itself an Exception.
                Crashlytics.logException(e);
                // Si no hay aplicación capaz de manejar este tipo de datos, mostrar error
                Toast.makeText(context, "No hay aplicaci\u00f3n para abrir el fichero", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e("AA", "onClick", e);
                Toast.makeText(context, "Ocurri\u00f3 un error", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
