/*
 * Static helpers for the app's screens: locale lookup, date parsing and a birth-date picker, info
 * dialogs built from one shared layout with either a drawable or a remote image, card-brand icons,
 * currency wrappers that sort by display name, and conversion of core channel models into the chat
 * module's channel objects. Dialog helpers build, show and return the dialog in one call, so
 * callers keep the returned reference to dismiss it.
 */
package com.norreto.sswing.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.model.Channel;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.Constantes;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.sos.escolar.R;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * The ParsePosition overload returns null instead of throwing when the text cannot be parsed,
     * and ignores any text after the parsed part.
     */
    public static Date getDate(String dateString, DateFormat dateFormat) {
        return dateFormat.parse(dateString, new ParsePosition(0));
    }
    public static String getCountry(Context context){
        return getLocale(context).getCountry();
    }

    /**
     * From Android N the configuration holds a locale list whose first entry is the primary one;
     * older versions expose a single locale. The device default covers a null result.
     */
    public static Locale getLocale(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        if(locale==null){
            return Locale.getDefault();
        }
        return locale;
    }

    /**
     * Resolves both string resources and delegates, so the two overloads show the same dialog.
     */
    public static AlertDialog mostrarMensajeDrawable(Context context,
                                                     int iTitulo, int iTexto, int iDrawable,
                                                     DialogInterface.OnClickListener onClickListener) {

        return mostrarMensajeDrawable(context,
                context.getString(iTitulo), context.getString(iTexto), iDrawable, onClickListener);
    }

    public static AlertDialog mostrarMensajeDrawable(Context context,
                                                     String title, String msg, int iDrawable,
                                                     DialogInterface.OnClickListener onClickListener) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent; the view is attached only when the dialog sets it as its
        // content.
        View promptView = layoutInflater.inflate(R.layout.dialog_info, null);
        ImageView dialog_imageView = (ImageView) promptView.findViewById(R.id.dialog_imageView);
        dialog_imageView.setImageResource(iDrawable);
        TextView dialog_textView = (TextView) promptView.findViewById(R.id.dialog_textView);
        dialog_textView.setText(msg);
        alertDialogBuilder.setView(promptView);
        // The single accept button runs the given listener; with a null listener it just closes
        // the dialog.
        alertDialogBuilder.setPositiveButton(R.string.aceptar, onClickListener);

        return alertDialogBuilder.show();
    }

    public static Dialog mostrarMensajeDrawable(Context context, String title, String msg, String url,
                                                DialogInterface.OnClickListener onClickListener) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.dialog_info, null);
        ImageView dialog_imageView = (ImageView) promptView.findViewById(R.id.dialog_imageView);
        // Glide loads the image asynchronously, so the dialog may appear before the picture does.
        GlideApp.with(dialog_imageView)
                .load(url)
                .into(dialog_imageView);
        TextView dialog_textView = (TextView) promptView.findViewById(R.id.dialog_textView);
        dialog_textView.setText(msg);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setPositiveButton(R.string.aceptar, onClickListener);

        return alertDialogBuilder.show();
    }

    public static void showDatePickerDialog(Context context, String iniDate, DatePickerDialog.OnDateSetListener listener) {
        Date date = null;
        // An empty or unparseable initial date leaves date null, and the picker then opens 18
        // years before today.
        if (!CoreUtils.empty(iniDate)) {
            try {
                date = Constantes.DATE_FORMAT_FECHA_NACIMIENTO.parse(iniDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        } else {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 18);
        }
        int ano = calendar.get(Calendar.YEAR);
        int mes = calendar.get(Calendar.MONTH);
        int dia = calendar.get(Calendar.DAY_OF_MONTH);
        // A fresh calendar gives today as the upper limit, so no future date can be picked; months
        // stay zero-based as Calendar returns them.
        calendar = Calendar.getInstance();
        int anoMax = calendar.get(Calendar.YEAR);
        int mesMax = calendar.get(Calendar.MONTH);
        int diaMax = calendar.get(Calendar.DAY_OF_MONTH);

        SpinnerDatePickerDialogBuilder dpd = new SpinnerDatePickerDialogBuilder()
                .context(context)
                .callback(listener)
                .defaultDate(ano, mes, dia)
                .maxDate(anoMax, mesMax, diaMax);
        dpd.build().show();
    }

    /**
     * Maps a card brand name, matched exactly and case-sensitively, to its icon; null or any other
     * name gets the unknown-card icon, e.g. "visa" gives unknown.
     */
    public static int getImgTarjeta(String tipo){
        if (tipo == null) {
            return R.drawable.ic_card_unknown;
        }
        switch (tipo) {
            case "Visa":
                return R.drawable.ic_card_visa;
            case "American Express":
                return R.drawable.ic_card_amex;
            case "MasterCard":
                return R.drawable.ic_card_mastercard;
            case "Discover":
                return R.drawable.ic_card_discover;
            case "JCB":
                return R.drawable.ic_card_jcb;
            case "Diners Club":
                return R.drawable.ic_card_diners;
            default:
                return R.drawable.ic_card_unknown;

        }
    }

    /**
     * Wraps a Currency so lists can show and sort it by its readable name, while equality goes by
     * currency code.
     */
    public static class Moneda implements Comparable<Moneda> {

        public final Currency currency;

        public Moneda(Currency moneda) {
            this.currency = moneda;
        }

        /**
         * If entered currency is not valid, throw IllegalArgumentException
         *
         * @param monedaCodigo moneda codigo
         */
        public Moneda(String monedaCodigo) {
            // Currency.getInstance throws IllegalArgumentException for codes that are not ISO 4217
            // and NullPointerException for null.
            currency = Currency.getInstance(monedaCodigo);
        }


        @Override
        public int hashCode() {
            return currency.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Codes are compared ignoring case, so two wrappers of the same currency are equal; a
            // wrapper around null equals nothing, not even itself.
            return currency != null && obj instanceof Moneda && ((Moneda) obj).currency != null
                    && currency.getCurrencyCode().equalsIgnoreCase(((Moneda) obj).currency.getCurrencyCode());
        }

        @Override
        public String toString() {
            if (currency == null) {
                return "Moneda";
            }
            return getCurrencyName(currency);
        }

        @Override
        public int compareTo(@NonNull Moneda o) {
            // Orders by the toString text with the default-locale Collator, so sorting follows
            // display names under that locale's rules for accents and case.
            return Collator.getInstance().compare(toString(), o.toString());
        }
    }

    public static List<Moneda> currencyToMoneda(Collection<Currency> monedas){
        ArrayList<Moneda> retorno = new ArrayList<>(monedas.size());
        for (Currency currency : monedas) {
            retorno.add(new Moneda(currency));
        }
        return retorno;
    }

    /**
     * On API 19 and up returns the localized name, e.g. "Euro" for EUR in English; older devices
     * get the three-letter code.
     */
    public static String getCurrencyName(Currency currency){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return currency.getDisplayName();
        }
        return currency.getCurrencyCode();
    }

    /**
     * Treats the package as installed exactly when the package manager can return its info.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Copies each core channel into a chat-module object field by field and returns them as an
     * array; a null list gives an empty array.
     */
    public static ChannelMVP[] toChatChannels(List<Channel> channels) {
        if (channels == null) {
            return new ChannelMVP[0];
        }
        List<ChannelMVP> retorno = new ArrayList<>(channels.size());
        for (int index = 0; index < channels.size(); index++) {
            Channel channel = channels.get(index);
            // When CoreUtils.empty flags these four fields, the channel is reported to Crashlytics
            // and skipped, so the array can be shorter than the input list.
            if (CoreUtils.empty(channel.id, channel.description, channel.firebaseId, channel.channel)) {
                Crashlytics.logException(new RuntimeException("Listado channel incorrecto"));
                continue;
            }
            ChannelMVP channelMVP = new ChannelMVP();
            channelMVP.id = channel.id;
            channelMVP.description = channel.description;
            channelMVP.firebaseId = channel.firebaseId;
            channelMVP.channel = channel.channel;
            channelMVP.subChannel = channel.sub_channel;
            channelMVP.imageUrl = channel.imageUrl;
            channelMVP.creditNeeded = channel.credit_needed;
            channelMVP.highlighted = channel.highlighted;
            channelMVP.show_username = channel.show_username;
            channelMVP.show_tag = channel.show_tag;
            retorno.add(channelMVP);
        }
        // Passing a zero-length array lets toArray allocate one of the right size.
        return retorno.toArray(new ChannelMVP[0]);
    }
}
